/*
 * Republishes via SyncEngine, streaming progress into repubMsg; the returned text overwrites it
 * and repubBusy is cleared last.
 */
package com.example.photosynthesis

import android.content.Context

import androidx.compose.runtime.MutableState

internal suspend fun republishAll(
    context: Context, repubMsg: MutableState<String>, repubBusy: MutableState<Boolean>
) {
    val msg = SyncEngine.republishAllReduced(context) { repubMsg.value = it }
    repubMsg.value = msg
    repubBusy.value = false
}
