/*
 * Finishes deleting the given reduced-only items through LinksEngine, drops them from the current
 * report, reports the outcome and clears the busy flag.
 */
package com.example.photosynthesis

import android.app.Activity
import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun deleteReduced(context: Context, done: List<LinksEngine.ReducedOnly>, code: Int, reportState: MutableState<LinksEngine.Report?>, messageState: MutableState<String>, busyState: MutableState<Boolean>) {
    LinksEngine.finishDeleteEverywhere(context, done)
    // Reads the live report state rather than a passed snapshot; a null report stays null.
    reportState.value = reportState.value?.let { rep -> rep.with(reducedOnly = rep.reducedOnly - done.toSet()) }
    // RESULT_OK selects the all-deleted message and any other code the cancelled one; both use
    // done.size.
    messageState.value = if (code == Activity.RESULT_OK) context.getString(R.string.lnk_msg_deleted_all, done.size) else context.getString(R.string.lnk_msg_cancel_some, done.size)
    // The busy flag is cleared only after the report and the message are updated.
    busyState.value = false
}
