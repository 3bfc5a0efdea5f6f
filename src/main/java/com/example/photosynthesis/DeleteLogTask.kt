package com.example.photosynthesis

import android.content.Context
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * Permanently removes one processing-history record. The server's answer is
 * not checked and any failure is ignored.
 */
suspend fun TrashEngine.deleteLog(context: Context, device: String, name: String) {
    withContext(Dispatchers.IO) {
        try {
            val s = AppSettings(context); val auth = TrashEngine.auth(s)
            val url = TrashEngine.url(s, "_logs", device, name)
            TrashEngine.code(
                Request.Builder().url(url).header("Authorization", auth).delete().build()
            )
        } catch (e: CancellationException) {
            // Rethrown ahead of the catch-all so cancelling the caller's coroutine still stops it,
            // instead of being swallowed as an ordinary failure.
            throw e
        } catch (e: Exception) {
        }
    }
}
