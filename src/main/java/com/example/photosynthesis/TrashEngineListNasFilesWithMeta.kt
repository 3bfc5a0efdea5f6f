/*
 * Scans the user's own NAS folders, except the six service folders, and then the incoming share,
 * with both passes filling one metadata map.
 */
package com.example.photosynthesis

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Médias du NAS (propres puis partage) avec leurs métadonnées, et dossiers vides,
 *  collectés en une passe. */
suspend fun TrashEngine.listNasFilesWithMeta(context: Context): Pair<List<Pair<String, String>>, HashMap<String, Pair<Long, Long>>> =
    withContext(Dispatchers.IO) {
        val s = AppSettings(context)
        val meta = HashMap<String, Pair<Long, Long>>()
        val a = TrashEngine.auth(s)
        val empty = ArrayList<String>()
        val own = TrashEngine.scan(s, a, emptyArray(),
            setOf("_Trash", "_reduced", "_rules",
                "_thumbnails", "_logs", "_wiped"),
            metaOut = meta, emptyDirs = empty)
        // Only the own-folder scan supplies these, because the shared-in scan is not asked for
        // empty folders.
        TrashEngine.setLastEmptyDirs(empty)
        // Only the joined file list is filtered by isMedia, while meta is returned as both scans
        // filled it.
        val files = (own + TrashEngine.scanSharedIn(s, a, metaOut = meta)).filter { TrashEngine.isMedia(it.second) }
        files to meta
    }
