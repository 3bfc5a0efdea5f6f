package com.example.photosynthesis

import android.content.Context
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Uploade une vignette JPEG sous `_thumbnails/<leaf>/<nomVignette>`,
 * en mémorisant les dossiers créés pour ne pas re-MKCOL à chaque vignette.
 * Un 404/409 déclenche une recréation des dossiers puis une 2e tentative.
 * @return true si la vignette est en place ; toute autre erreur donne false.
 */
internal suspend fun TrashEngine.putThumb(
    context: Context, leaf: String, originalName: String, bytes: ByteArray
): Boolean = withContext(Dispatchers.IO) {
    try {
        val s = AppSettings(context)
        val auth = auth(s)
        val name = TrashEngine.thumbName(originalName)
        val fileUrl = url(s, "_thumbnails", leaf, name)
        // Dossiers (_thumbnails puis la feuille) seulement s'ils ne sont pas déjà connus
        val dirsReady = synchronized(TrashEngine.thumbDirsReady) { leaf in TrashEngine.thumbDirsReady }
        if (!dirsReady) {
            mkcol(url(s, "_thumbnails"), auth)
            mkcolPath(s, auth, "_thumbnails", leaf)
            // The leaf is cached even if MKCOL failed; a wrong entry is caught by the 404/409
            // retry below.
            synchronized(TrashEngine.thumbDirsReady) { TrashEngine.thumbDirsReady.add(leaf) }
        }
        var code = putJpeg(fileUrl, auth, bytes)
        // 404/409 means the folder is gone or was never created, for example after deletion on the
        // server. There is only one retry, so a second failure returns false.
        if (code == 404 || code == 409) {
            mkcol(url(s, "_thumbnails"), auth)
            mkcolPath(s, auth, "_thumbnails", leaf)
            synchronized(TrashEngine.thumbDirsReady) { TrashEngine.thumbDirsReady.add(leaf) }
            code = putJpeg(fileUrl, auth, bytes)
        }
        code in 200..299
    } catch (e: CancellationException) {
        throw e  // l'annulation remonte telle quelle
    } catch (_: Exception) { false }
}

private fun putJpeg(url: String, auth: String, bytes: ByteArray): Int =
    TrashEngine.code(Request.Builder().url(url)
        .header("Authorization", auth)
        .put(bytes.toRequestBody("image/jpeg".toMediaType())).build())
