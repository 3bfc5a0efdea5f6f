/*
 * If VpnHelper.reachable fails, sets the NAS-down message and stops; otherwise starts a manual
 * sync through SyncScheduler, sets the started message and increments tick.
 */
package com.example.photosynthesis

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

suspend fun startFromFailures(
    context: Context,
    message: MutableState<String?>,
    tick: MutableIntState
) {
    if (!VpnHelper.reachable(context)) {
        message.value = context.getString(R.string.lnk_f_nas_down)
        return
    }
    SyncScheduler.startManual(context)
    message.value = context.getString(R.string.lnk_f_started)
    tick.intValue++
}
