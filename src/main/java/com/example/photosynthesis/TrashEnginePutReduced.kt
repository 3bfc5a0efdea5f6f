package com.example.photosynthesis

import android.content.Context
import android.net.Uri
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody
import okio.BufferedSink
import okio.source

/**
 * Uploade la version réduite d'un fichier sous `_reduced/<leaf>/<name>`. Garantit les deux niveaux
 * de dossier (`_reduced` puis la feuille), uploade le contenu de [uri] en flux (un seul PUT), puis
 * supprime les autres versions réduites trouvées pour le même nom original.
 * @param leaf chemin parent relatif au dossier de l'utilisateur.
 * @param name nom stocké ; @param originalName nom d'origine.
 * @return null si succès, message d'échec sinon.
 */
internal suspend fun TrashEngine.putReduced(
    context: Context, leaf: String, name: String,
    uri: Uri, originalName: String, why: String = ""
): String? = withContext(Dispatchers.IO) {
    // Any exception other than cancellation becomes an "unreachable" message; cancellation is
    // rethrown so the coroutine stops.
    try {
        val s = AppSettings(context)
        val auth = auth(s)
        // Garantir le double dossier : `_reduced` puis la feuille
        mkcol(url(s, "_reduced"), auth)
        mkcolPath(s, auth, "_reduced", leaf)
        val cr = context.contentResolver
        // -1 when the provider gives no descriptor or reports an unknown length, so the body is
        // sent without a fixed length.
        val declaredSize = cr.openAssetFileDescriptor(uri, "r")?.use { it.length } ?: -1L
        // Corps streamé depuis le ContentResolver ; -1 = taille inconnue
        val body = object : RequestBody() {
            override fun contentType(): MediaType = "image/jpeg".toMediaType()
            override fun contentLength(): Long = declaredSize
            // The stream is reopened on every call, so the body can be written again if OkHttp
            // resends the request.
            override fun writeTo(sink: BufferedSink) {
                cr.openInputStream(uri)?.source()?.use { sink.writeAll(it) }
            }
        }
        val code = code(Request.Builder()
            .url(url(s, "_reduced", leaf, name))
            .header("Authorization", auth).put(body).build())
        // A failed upload returns before the cleanup, so older reduced versions stay in place.
        if (code !in 200..299) return@withContext AppLocale.str(context, R.string.trash_err_code, code)
        logD(context, "réduite", R.string.log_d_reduced,
            path(s, "_reduced", leaf, name),
            RunLog.fmtBytes(declaredSize, context), originalName, why)
        // Cohérence : l'upload réussi prime sur le rangement.
        for (other in reducedNamesFor(s, auth, leaf, originalName)) {
            // Keeps the file just uploaded. Delete status codes are ignored, so a failed delete
            // still returns null.
            if (other != name) {
                code(Request.Builder()
                    .url(url(s, "_reduced", leaf, other))
                    .header("Authorization", auth).delete().build())
            }
        }
        null
    } catch (e: CancellationException) { throw e }
    catch (e: Exception) { AppLocale.str(context, R.string.trash_err_unreachable, e.message ?: "") }
}
