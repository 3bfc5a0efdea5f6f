/*
 * Runs the dates diagnostic without the full flag, streaming progress into datesMsg, then clears
 * datesBusy.
 */
package com.example.photosynthesis

import android.content.Context

import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

internal suspend fun checkDates(
    context: Context, datesMsg: MutableState<String>, datesBusy: MutableState<Boolean>
) {
    val msg = try {
        SyncEngine.datesDiagnostic(context, false) { datesMsg.value = it }
    } catch (e: Exception) {
        // Rethrows cancellation so the coroutine stops instead of reporting it as a dates error.
        if (e is CancellationException) throw e
        context.getString(R.string.dates_error, e.message ?: "")
    }
    datesMsg.value = msg
    datesBusy.value = false
}
