package com.example.photosynthesis

import android.content.Context
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Resolves the stored name of a leaf's reduced copy through
 * [TrashEngine.reducedNamesFor]; null when there is none or the lookup fails.
 */
suspend fun TrashEngine.findReduced(context: Context, leaf: String, originalName: String): String? =
    withContext(Dispatchers.IO) {
        try {
            val s = AppSettings(context); val auth = TrashEngine.auth(s)
            // Only the first match is used. An empty result gives null, the same as a failed
            // lookup, so callers cannot tell the two apart.
            TrashEngine.reducedNamesFor(s, auth, leaf, originalName).firstOrNull()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
    }
