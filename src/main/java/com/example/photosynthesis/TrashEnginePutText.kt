/*
 * Puts a text body as application/json at dir/name after ensuring the folder path, returning null
 * on success or a localized error string.
 */
package com.example.photosynthesis

import android.content.Context
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Écrit un fichier texte (JSON) à [dir]/[name], en créant les dossiers manquants.
 * @return null si succès, message d'échec sinon.
 */
internal suspend fun TrashEngine.putText(context: Context, dir: String, name: String, text: String): String? =
    withContext(Dispatchers.IO) {
        // Cancellation is rethrown so the caller's coroutine stops; any other exception becomes
        // the unreachable message carrying its text.
        try {
            val s = AppSettings(context)
            val auth = auth(s)
            // Folders are ensured before the PUT so the file lands in an existing directory.
            mkcolPath(s, auth, dir)
            val code = code(Request.Builder().url(url(s, dir, name))
                .header("Authorization", auth)
                .put(text.toRequestBody("application/json".toMediaType())).build())
            // Any 2xx is success: 201 gives null, 404 gives the code message with 404.
            if (code in 200..299) null else AppLocale.str(context, R.string.trash_err_code, code)
        } catch (e: CancellationException) { throw e }
        catch (e: Exception) { AppLocale.str(context, R.string.trash_err_unreachable, e.message ?: "") }
    }
