/*
 * Restores originals for the selected reduced-only entries, removes the restored ones from the
 * report and posts a count with sample failures.
 */
package com.example.photosynthesis

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun restoreSelectedOriginals(context: Context, sel: List<ReviewEntry>, r: LinksEngine.Report, reportState: MutableState<LinksEngine.Report?>, messageState: MutableState<String>, busyState: MutableState<Boolean>) {
    // Each selected ref must be a ReducedOnly, or the cast throws.
    val todo = sel.map { it.ref as LinksEngine.ReducedOnly }
    val (done, errors) = LinksEngine.restoreOriginals(context, todo)
    // Only items in done are removed, so entries that failed stay listed.
    reportState.value = r.with(reducedOnly = r.reducedOnly - done.toSet())
    // At most three errors are joined with "; " and appended after a space; with five errors, only
    // the first three appear.
    messageState.value = context.getString(R.string.lnk_msg_restored, done.size) + (if (errors.isEmpty()) "" else " " + context.getString(R.string.lnk_msg_failures, errors.take(3).joinToString("; ")))
    busyState.value = false
}
