package com.example.photosynthesis

import android.annotation.SuppressLint
import android.content.Context
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Republishes the whole local stock of reduced JPEGs.
 *
 * For each reduced item found in the configured folders, it is deposited on the NAS
 * unless its original base name is already present in the reduced listing of its leaf.
 *
 * Items already present are counted and skipped, so running it again only deposits
 * what is missing. Nothing is deleted.
 */
@SuppressLint("UseKtx")
internal suspend fun SyncEngine.republishAllReduced(
    context: Context,
    onProgress: (String) -> Unit,
): String {
    return try {
        val db = SentDb(context)
        val settings = AppSettings(context)

        // Reduced JPEGs of the configured folders, excluding the app-managed folders and roots.
        val unmanagedRoots = settings.folders.filterNot { ReduceEngine.isManagedFolder(it) }.toSet()
        // Keeps only JPEG stills recognized as reduced; managed folders never reach the listing.
        val reduceds = SyncEngine.listMedia(context, unmanagedRoots, ReduceEngine.MANAGED_ROOTS)
            .filter { ReduceEngine.isReducedItem(it) && !it.isVideo && it.name.endsWith(".jpg", true) }
        if (reduceds.isEmpty())
            return SyncEngine.tr(context, R.string.eng_rep_none)

        val linkByReduced = db.reducedIndex()     // (isVideo, mediaId) → Triple(_, leaf, original name)
        // Filled lazily, so each leaf's NAS listing is fetched at most once per run.
        val haveInLeaf = mutableMapOf<String, MutableSet<String>>()   // leaf → original base names
        var done = 0; var already = 0; var unlinked = 0
        val errors = mutableListOf<String>()

        for ((i, r) in reduceds.withIndex()) {
            // Checked per item so cancellation stops between deposits rather than mid-run.
            coroutineContext.ensureActive()
            val link = linkByReduced[false to r.id]
            // Without a link, the leaf comes from the source folder and the original
            // name from the reduced's own name.
            if (link == null) unlinked++
            val leaf = link?.second ?: SyncEngine.nasLeafOf(context, r.folder)
            val originalName = link?.third ?: (ReduceEngine.originalBaseName(r.name) + ".jpg")

            val baseNamesInLeaf = haveInLeaf.getOrPut(leaf) {
                TrashEngine.listReduced(context, leaf).map { ReduceEngine.originalBaseName(it) }.toMutableSet()
            }
            // Compared by base name without extension, so an original "IMG_1.jpg" matches a listed
            // entry whose original base name is "IMG_1".
            if (originalName.substringBeforeLast('.') in baseNamesInLeaf) { already++; continue }
            SyncEngine.setStep(i + 1, reduceds.size, r.name)
            onProgress(SyncEngine.tr(context, R.string.eng_prog_deposit, i + 1, reduceds.size, r.name))
            val err = TrashEngine.putReduced(context, leaf, r.name, r.baseUri, originalName)
            // Recorded so a later reduced item with the same original in this leaf is counted as
            // already present.
            if (err == null) { done++; baseNamesInLeaf += originalName.substringBeforeLast('.') }
            else errors += "${r.name} : $err"
        }
        // The error count covers all failures, but only the first three are quoted.
        SyncEngine.tr(context, R.string.eng_rep_summary, done, already) +
            (if (unlinked > 0) SyncEngine.tr(context, R.string.eng_rep_unlinked, unlinked) else "") +
            if (errors.isEmpty()) "." else
                SyncEngine.tr(context, R.string.eng_rep_errors, errors.size, errors.take(3).joinToString("; "))
    } catch (e: CancellationException) {
        // Rethrown so cancellation propagates instead of becoming an error message below.
        throw e
    } catch (e: Exception) {
        SyncEngine.tr(context, R.string.eng_impossible, e.message.toString())
    }
}
