package com.example.photosynthesis

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Médias lus sur le NAS, sur un fil de fond (réseau) : dossiers propres d'abord,
 *  puis le partage entrant. */
suspend fun TrashEngine.listNasFiles(context: Context): ArrayList<Pair<String, String>> = withContext(Dispatchers.IO) {
    val s = AppSettings(context)
    val a = TrashEngine.auth(s)
    val empty = ArrayList<String>()
    val own = TrashEngine.scan(s, a, emptyArray(),
        setOf("_Trash", "_reduced", "_rules", "_thumbnails",
            "_logs", "_wiped"),
        metaOut = null, emptyDirs = empty)
    // The empty folders are recorded from this scan only; shared-in folders never add to them.
    TrashEngine.setLastEmptyDirs(empty)
    // The extra 1024 slots leave room for shared-in entries appended after the own ones.
    val out = ArrayList<Pair<String, String>>(own.size + 1024)
    for (m in own) if (TrashEngine.isMedia(m.second)) out.add(m)
    // Shared-in media come after own media, which keeps own folders first in the result.
    for (m in TrashEngine.scanSharedIn(s, a, null)) if (TrashEngine.isMedia(m.second)) out.add(m)
    out
}
