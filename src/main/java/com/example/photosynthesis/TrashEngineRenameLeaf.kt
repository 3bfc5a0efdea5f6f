package com.example.photosynthesis

import android.content.Context
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Renomme [oldLeaf] en [newLeaf] : déplace le dossier principal, ses dossiers `_reduced` et
 * `_thumbnails`, puis `Shared/<user>_vers_<partageur>` pour chaque partageur.
 * Seul le dossier principal décide du résultat ; les autres déplacements sont au mieux.
 * @return true si le dossier principal a été déplacé (ou n'existait pas), false sinon.
 */
internal suspend fun TrashEngine.renameLeaf(context: Context, oldLeaf: String, newLeaf: String, shareUsers: List<String>): Boolean =
    withContext(Dispatchers.IO) {
        // Segments non vides d'un chemin relatif
        fun segs(v: String): List<String> = v.split('/').filter { it.isNotEmpty() }
        try {
            val s = AppSettings(context)
            val auth = auth(s); val u = userDir(s)
            // main first (its result decides), then the derivatives and the shares
            val pairs = buildList {
                // Index 0 is the main folder, and only its result decides the return value.
                // Example: oldLeaf "a//b/" gives ["u","a","b"].
                add((listOf(u) + segs(oldLeaf)) to (listOf(u) + segs(newLeaf)))
                add((listOf(u, "_reduced") + segs(oldLeaf)) to (listOf(u, "_reduced") + segs(newLeaf)))
                add((listOf(u, "_thumbnails") + segs(oldLeaf)) to (listOf(u, "_thumbnails") + segs(newLeaf)))
                for (v in shareUsers) {
                    val prefix = u + "_vers_" + v
                    add((listOf("Shared", prefix) + segs(oldLeaf)) to (listOf("Shared", prefix) + segs(newLeaf)))
                }
            }
            var mainOk = false
            // Cancellation is checked between moves, so a cancelled rename stops before the next
            // pair.
            pairs.forEachIndexed { i, (src, dst) ->
                coroutineContext.ensureActive()
                try {
                    val from = urlOfSegs(s, src)
                    // A source that cannot be listed counts as absent. For the main folder that is
                    // success, because there is nothing to move.
                    if (listDir(from, auth) == null) {
                        if (i == 0) mainOk = true        // main absent → nothing to move
                        return@forEachIndexed
                    }
                    // Destination parents are created first, because a WebDAV MOVE into a missing
                    // parent collection fails.
                    mkcolSegs(s, auth, dst.dropLast(1))
                    val code = move(from, urlOfSegs(s, dst), auth, false)
                    // Only the main move sets the result. Secondary moves never change it, even
                    // when they fail.
                    if (i == 0) mainOk = code in 200..299
                } catch (e: CancellationException) { throw e
                } catch (e: Exception) {
                    // main: failure; secondary: best-effort, go on
                    if (i == 0) return@withContext false
                }
            }
            mainOk
        } catch (e: CancellationException) { throw e
        } catch (e: Exception) { false }
    }
