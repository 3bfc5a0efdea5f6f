package com.example.photosynthesis

import android.content.Context
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * True when any of the leaf's directories (main, "_reduced", "_thumbnails")
 * can be listed. Returns null when the check itself throws, so the caller can
 * treat that as "unknown".
 */
suspend fun TrashEngine.leafExists(context: Context, leaf: String): Boolean? = withContext(Dispatchers.IO) {
    try {
        val s = AppSettings(context); val auth = TrashEngine.auth(s); val user = TrashEngine.userDir(s)
        // Empty segments are dropped, so "/a//b/" and "a/b" address the same path.
        val segs = leaf.split('/').filter { it.isNotEmpty() }
        // any stops at the first directory that lists, skipping the remaining requests.
        listOf(listOf(user), listOf(user, "_reduced"), listOf(user, "_thumbnails"))
            .any { TrashEngine.listDir(TrashEngine.urlOfSegs(s, it + segs), auth) != null }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        null
    }
}
