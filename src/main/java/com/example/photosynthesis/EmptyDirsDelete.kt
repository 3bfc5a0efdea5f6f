/*
 * Deletes empty directories in two TrashEngine passes and reports the result through Compose
 * state. It clears the found list and writes the combined deleted count, and a failure other than
 * cancellation shows an error message instead. The busy flag is released in both cases but not on
 * cancellation, which is rethrown first.
 */
package com.example.photosynthesis

import android.content.Context
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

// Deletes the empty dirs: unflagged ones with the default mode first, then the flagged ones with `true`.
internal suspend fun emptyDirsDelete(
    context: Context, dirs: List<Pair<Boolean, String>>,
    emptyFound: MutableState<List<Pair<Boolean, String>>?>,
    emptyMsg: MutableState<String>, emptyBusy: MutableState<Boolean>,
) {
    try {
        val b = TrashEngine.deleteEmptyDirs(context, dirs.filter { !it.first }.map { it.second })
        val p = TrashEngine.deleteEmptyDirs(context, dirs.filter { it.first }.map { it.second }, true)
        val refused = b.refused + p.refused
        emptyFound.value = null
        // With seven refusals, for example, only the first five are added, one per line.
        emptyMsg.value = context.getString(R.string.gal_empty_del_done, b.deleted + p.deleted) +
            (if (refused.isEmpty()) "" else "\n" + refused.take(5).joinToString("\n"))
    } catch (e: CancellationException) { throw e } catch (e: Exception) {
        emptyMsg.value = context.getString(R.string.mig_error, e.message ?: "") }
    emptyBusy.value = false
}
