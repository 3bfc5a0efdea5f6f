/*
 * Finds thumbnails whose source media is neither in its leaf nor in the trash, and deletes up to
 * limit of them on the IO dispatcher. Three scans build the thumbnail list, a set of live sources
 * keyed leaf/name and a set of trashed originals. The thumbnails missing from both sets become the
 * delete list, and progress is reported as deletions succeed.
 */
package com.example.photosynthesis

import android.content.Context
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * Vignettes orphelines dans `_thumbnails/<leaf>/<nom-source>.jpg` — la source n'est plus
 * présente ni dans la corbeille. Efface au plus `limit` d'entre elles et renvoie les couples
 * (feuille, nom-source) effacés.
 */
internal suspend fun TrashEngine.purgeOrphanThumbs(
    context: Context,
    limit: Int = 300,
    onProgress: ((Int, Int) -> Unit)? = null
): List<Pair<String, String>> = withContext(Dispatchers.IO) {
    val s = AppSettings(context)
    val auth = TrashEngine.auth(s)
    val thumbs = TrashEngine.scan(s, auth, arrayOf("_thumbnails"), emptySet())
    if (thumbs.isEmpty()) return@withContext emptyList()
    val sources = TrashEngine
        .scan(
            s, auth, emptyArray(),
            setOf("_Trash", "_reduced", "_rules", "_thumbnails", "_logs", "_wiped")
        )
        .filter { TrashEngine.isMedia(it.second) }
        .mapTo(HashSet()) { "${it.first}/${it.second}" }
    // With no sources found, nothing is deleted rather than treating every thumbnail as an orphan.
    if (sources.isEmpty()) return@withContext emptyList()
    val trashed = HashSet<String>()
    for ((leaf, stored) in TrashEngine.scan(s, auth, arrayOf("_Trash"), emptySet())) {
        // Trashed names that don't match nameRegex are skipped; group 2 gives the name compared
        // with thumbnail keys.
        val m = TrashEngine.nameRegex.find(stored) ?: continue
        trashed += "$leaf/${m.groupValues[2]}"
    }
    // Dropping ".jpg" maps the thumbnail key leaf/a.png.jpg to source leaf/a.png.
    val orphans = thumbs.filter { (leaf, thumb) ->
        thumb.endsWith(".jpg", ignoreCase = true) &&
            "$leaf/${thumb.dropLast(4)}" !in sources &&
            "$leaf/${thumb.dropLast(4)}" !in trashed
    }
    val done = ArrayList<Pair<String, String>>()
    // With 450 orphans and limit 300, total is 300.
    val total = minOf(orphans.size, limit)
    onProgress?.invoke(0, total)
    for ((leaf, thumb) in orphans) {
        if (done.size >= limit) break
        // Checked before each delete, so cancellation stops the loop between requests.
        coroutineContext.ensureActive()
        val code = TrashEngine.code(
            Request.Builder()
                .url(TrashEngine.url(s, "_thumbnails", leaf, thumb))
                .header("Authorization", auth).delete().build()
        )
        if (code in 200..299) {
            done += leaf to thumb.dropLast(4)
            // Progress fires on every tenth success and once more after the loop with the final
            // count.
            if (done.size % 10 == 0) onProgress?.invoke(done.size, total)
        }
    }
    onProgress?.invoke(done.size, total)
    done
}
