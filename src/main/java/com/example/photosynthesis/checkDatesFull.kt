/*
 * Same flow as checkDates but passes true to datesDiagnostic; the final message or formatted error
 * replaces any progress text.
 */
package com.example.photosynthesis

import android.content.Context

import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

internal suspend fun checkDatesFull(
    context: Context, datesMsg: MutableState<String>, datesBusy: MutableState<Boolean>
) {
    val msg = try {
        SyncEngine.datesDiagnostic(context, true) { datesMsg.value = it }
    } catch (e: Exception) {
        // Cancellation must propagate, so only other failures become the message.
        if (e is CancellationException) throw e
        context.getString(R.string.dates_error, e.message ?: "")
    }
    datesMsg.value = msg
    datesBusy.value = false
}
