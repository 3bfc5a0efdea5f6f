/*
 * Reads a server file as a string on the IO dispatcher, sending an authorized GET built from saved
 * settings.
 */
package com.example.photosynthesis

import android.content.Context
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/** Fetches a plain-text server file; null on failure. */
suspend fun TrashEngine.getText(context: Context, dir: String, name: String): String? = withContext(Dispatchers.IO) {
    try {
        val s = AppSettings(context); val auth = TrashEngine.auth(s)
        val req = Request.Builder().url(TrashEngine.url(s, dir, name))
            .header("Authorization", auth).get().build()
        // use closes the response either way; a non-2xx code or missing body gives null.
        TrashEngine.client.newCall(req).execute().use { r ->
            if (r.isSuccessful) r.body?.string() else null
        }
    } catch (e: CancellationException) {
        // Rethrown before the general catch so cancellation is not turned into a null result.
        throw e
    } catch (e: Exception) {
        null
    }
}
