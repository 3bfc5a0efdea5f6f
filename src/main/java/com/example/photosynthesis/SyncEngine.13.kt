package com.example.photosynthesis

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlin.coroutines.coroutineContext

// This part of the SyncEngine object holds the routines that publish reduced photo copies
// missing from the NAS index, and the retrying publish step they call.
// Members used here but declared in other parts:
//   fun tr(context: Context, resId: Int, vararg args: Any?): String
//   fun listMedia(context: Context, folders: Set<String>, prefixes: List<String>): List<MediaItem>
object SyncEngine {

    @Volatile
    private var moreWork: Boolean = false

    @Volatile
    private var workDone: Int = 0

    /**
     * Publishes reduced photos whose original is not yet listed among the reduced copies on the
     * NAS. At most 300 are published per run; the rest is flagged through [moreWork].
     */
    private suspend fun publishMissingReduced(
        context: Context,
        db: SentDb,
        onProgress: (String) -> Unit
    ) {
        val folders = AppSettings(context).folders
            .filter { !ReduceEngine.isManagedFolder(it) }
            .toSet()
        val reducedPhotos = listMedia(context, folders, ReduceEngine.MANAGED_ROOTS)
            .filter { ReduceEngine.isReducedItem(it) && !it.isVideo }
        if (reducedPhotos.isEmpty()) return
        // Original base names already on the NAS, cached per leaf folder.
        val onNasByLeaf = HashMap<String, Set<String>>()
        var done = 0
        val reducedIdx = db.reducedIndex()
        for (r in reducedPhotos) {
            // The cap is checked before the next item, so moreWork is set only when an item is
            // still waiting after 300 uploads.
            if (done >= 300) {
                moreWork = true
                return
            }
            // Stops between items if the coroutine is cancelled.
            coroutineContext.ensureActive()
            // Items with no entry in the reduced index are skipped and do not count toward the
            // cap.
            val info = reducedIdx[false to r.id] ?: continue
            val leaf = info.second
            val original = info.third
            // Each leaf folder is listed on the NAS only once per run.
            val names = onNasByLeaf.getOrPut(leaf) {
                TrashEngine.listReduced(context, leaf)
                    .map { ReduceEngine.originalBaseName(it) }
                    .toSet()
            }
            // Compares names without the extension, e.g. "IMG_1.HEIC" checks "IMG_1".
            if (original.substringBeforeLast('.') !in names) {
                onProgress(tr(context, R.string.eng_prog_reduced_publish, done + 1, r.name))
                publishReduced(context, leaf, r.baseUri, original)
                done++
                workDone++
            }
        }
    }

    /**
     * Uploads a reduced JPEG to the NAS, retrying up to three attempts with a 2 s pause
     * between them. Files that are not .jpg are skipped.
     */
    suspend fun publishReduced(
        context: Context,
        leaf: String,
        reducedUri: Uri,
        originalName: String
    ) {
        val name = context.contentResolver
            .query(reducedUri, arrayOf("_display_name"), null, null, null)
            ?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
            ?: return
        if (!name.endsWith(".jpg", ignoreCase = true)) return
        var error = TrashEngine.putReduced(context, leaf, name, reducedUri, originalName)
        var tries = 1
        // tries counts calls already made, so putReduced runs at most three times with at most two
        // 2 s pauses (4 s in all), and no pause follows the last failure.
        while (error != null && tries < 3) {
            delay(2000L)
            error = TrashEngine.putReduced(context, leaf, name, reducedUri, originalName)
            tries++
        }
    }
}
