/*
 * Scans _out/<recipient> on the IO dispatcher with no excluded folders and returns the scan's file
 * pairs as they are, with no media filter.
 */
package com.example.photosynthesis

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Fichiers actuellement dans `_out/<recipient>/`. */
suspend fun TrashEngine.listSharedOut(context: Context, recipient: String): List<Pair<String, String>> = withContext(Dispatchers.IO) {
    val s = AppSettings(context)
    TrashEngine.scan(s, TrashEngine.auth(s), arrayOf("_out", recipient), emptySet())
}
