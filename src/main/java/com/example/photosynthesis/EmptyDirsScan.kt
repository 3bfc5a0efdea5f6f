package com.example.photosynthesis

import android.content.Context
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

/** Scans for empty directories among the NAS files and in the trash
 *  and lists them. false = directory among the files, true = in the
 *  trash. */
suspend fun scanEmptyDirs(
    context: Context,
    emptyFound: MutableState<List<Pair<Boolean, String>>?>,
    emptyMsg: MutableState<String>,
    emptyBusy: MutableState<Boolean>,
) {
    try {
        // This runs before lastEmptyDirs is read. Its return value is not used here.
        TrashEngine.listNasFiles(context)
        // NAS directories come first, sorted and flagged false. Trash directories follow in engine
        // order, flagged true.
        val dirs = TrashEngine.lastEmptyDirs.sorted().map { false to it } +
            TrashEngine.listEmptyTrashDirs(context).map { true to it }
        emptyFound.value = dirs
        // The counts cover every directory, but only the first 15 are listed. With 20, the message
        // shows 15 lines and then "…".
        emptyMsg.value = if (dirs.isEmpty()) context.getString(R.string.ec_none)
        else context.getString(R.string.ec_found, dirs.count { !it.first }, dirs.count { it.first }) + "\n" +
            dirs.take(15).joinToString("\n") { (t, d) -> (if (t) "🗑 " else "📁 ") + d } +
            (if (dirs.size > 15) "\n…" else "")
    } catch (ce: CancellationException) {
        // Cancellation must propagate.
        throw ce
    } catch (e: Exception) {
        emptyMsg.value = context.getString(R.string.mig_error, e.message ?: "")
    }
    emptyBusy.value = false
}
