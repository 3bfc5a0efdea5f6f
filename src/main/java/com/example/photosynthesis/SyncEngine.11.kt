package com.example.photosynthesis

import android.content.Context
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object SyncEngine {

    /** Counts thumbnails built from reused cached bytes vs freshly generated ones. */
    private val thumbReused = AtomicInteger(0)
    private val thumbFresh = AtomicInteger(0)

    /**
     * Generates + writes ONE thumbnail, reusing the persisted bytes if possible.
     * [original] is the source item; [named] carries the final collision-free name
     * (identical to [original] if no collision). Returns `true` if the thumbnail is
     * in place or no thumbnail could be produced (the entry is then marked done),
     * `false` otherwise.
     */
    private suspend fun makeAndPutThumb(
        context: Context,
        db: SentDb,
        original: MediaItem,
        folderLeaf: String,
        named: MediaItem,
        origDestName: String = named.name,
    ): Boolean {
        return try {
            // Thumbnail bytes persisted for a pending item; only looked up when the
            // item keeps its original name.
            val reuseBytesFile =
                if (named === original) pendingThumbFile(context, original.id) else null
            // An empty persisted file counts as absent, so a fresh thumbnail is generated.
            val reuseThumb =
                reuseBytesFile?.takeIf { it.exists() && it.length() > 0L }
            val thumbBytes = withContext(Dispatchers.IO) {
                makeThumbBytes(reuseThumb, context, original)
            }
            if (thumbBytes != null) {
                if (reuseThumb != null) thumbReused.incrementAndGet() else thumbFresh.incrementAndGet()
            } else {
                db.markThumbDone(folderLeaf, origDestName)   // no thumbnail could be made: mark done
                reuseBytesFile?.delete()
                return true
            }
            val thumbOk = TrashEngine.putThumb(context, folderLeaf, origDestName, thumbBytes)
            // Entry stays unmarked and persisted bytes are kept, so a later attempt can retry with
            // them.
            if (!thumbOk) return false
            if (RunLog.isDetail(context)) {
                val tTh = tr(context, R.string.eng_tag_vignettes)
                val target = TrashEngine
                    .physical(AppSettings(context), "_thumbnails", folderLeaf,
                        TrashEngine.thumbName(origDestName))
                    .joinToString("/")
                val src = if (reuseThumb != null) tr(context, R.string.eng_log_d_reused)
                          else tr(context, R.string.eng_log_d_fresh)
                RunLog.detail(context, tTh, tr(context, R.string.eng_log_d_thumb, target, thumbBytes.size, src))
            }
            db.markThumbDone(folderLeaf, origDestName)
            // Persisted bytes are dropped only after the thumbnail is stored and the entry marked
            // done.
            reuseBytesFile?.delete()
            true
        } catch (c: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of being reported as a plain
            // failure.
            throw c
        } catch (_: Exception) {
            // Any other error leaves the entry unmarked for retry.
            false
        }
    }

}
