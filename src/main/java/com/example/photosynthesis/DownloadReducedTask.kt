package com.example.photosynthesis

import android.content.Context
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * Downloads the reduced copy of a history row into [dest]. Returns null on
 * success, or a localized error message.
 */
suspend fun TrashEngine.downloadReduced(
    context: Context,
    leaf: String,
    name: String,
    dest: File
): String? = withContext(Dispatchers.IO) {
    try {
        val s = AppSettings(context); val auth = TrashEngine.auth(s)
        val req = Request.Builder()
            .url(TrashEngine.url(s, "_reduced", leaf, name))
            .header("Authorization", auth)
            // Ask for an uncompressed body so contentLength matches the bytes copied.
            .header("Accept-Encoding", "identity").get().build()
        TrashEngine.client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) return@withContext AppLocale.str(context, R.string.trash_err_code, resp.code)
            val body = resp.body ?: return@withContext AppLocale.str(context, R.string.trash_err_empty)
            // -1 when unknown; the completeness check is then skipped.
            val expected = body.contentLength()
            // copyTo returns the number of bytes it wrote, for example 1048576 for a 1 MiB body,
            // and that count is compared with expected.
            val written = body.byteStream().use { input ->
                dest.outputStream().use { output -> input.copyTo(output) }
            }
            // A body shorter or longer than the reported length is reported as incomplete.
            if (expected > 0 && written != expected) {
                return@withContext AppLocale.str(context, R.string.trash_err_incomplete)
            }
            null
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // A null exception message becomes an empty string so the format argument is always
        // present.
        AppLocale.str(context, R.string.trash_err_unreachable, e.message ?: "")
    }
}
