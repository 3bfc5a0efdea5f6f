/*
 * Checks how many items have been received and acts on the count. With none, push acceptance is
 * switched off at once in both the UI state and the saved settings. Otherwise the count is kept
 * and the stop-push prompt is shown.
 */
package com.example.photosynthesis

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

suspend fun checkReceivedCount(
    context: Context,
    settings: AppSettings,
    acceptPush: MutableState<Boolean>,
    pushMsg: MutableState<String>,
    receivedCount: MutableIntState,
    showStopPush: MutableState<Boolean>
) {
    val n = SyncEngine.countReceived(context)
    if (n == 0) {
        // brak odebranych -> od razu wyłącz odbiór
        acceptPush.value = false
        settings.acceptPush = false
        pushMsg.value = context.getString(R.string.s_recv_stopped)
    } else {
        receivedCount.intValue = n
        showStopPush.value = true
    }
}
