/*
 * Uploads a text report as a plain-text file under a per-device folder in _logs. It returns null
 * on success or a localized failure reason. The folder is created first, then a single PUT's
 * status decides the result.
 */
package com.example.photosynthesis

import android.content.Context
import java.util.concurrent.CancellationException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Dépose le rapport dans `_logs/<appareil>/` — null si OK, sinon le motif d'échec. */
internal suspend fun TrashEngine.putLog(context: Context, device: String, name: String, text: String): String? =
    try {
        val s = AppSettings(context)
        val auth = TrashEngine.auth(s)
        TrashEngine.mkcolPath(s, auth, "_logs", device)
        val code = TrashEngine.code(
            Request.Builder()
                .url(TrashEngine.url(s, "_logs", device, name))
                .header("Authorization", auth)
                .put(text.toRequestBody("text/plain".toMediaType()))
                .build()
        )
        // Any non-2xx status, including 404, becomes the generic status-code message.
        if (code in 200..299) null else AppLocale.str(context, R.string.trash_err_code, code)
    } catch (e: CancellationException) {
        // Rethrown so cancellation isn't turned into an unreachable-server message.
        throw e
    } catch (e: Exception) {
        AppLocale.str(context, R.string.trash_err_unreachable, e.message ?: "")
    }
