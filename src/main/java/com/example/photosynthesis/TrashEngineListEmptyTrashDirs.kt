/*
 * Lists the empty folders under _Trash, sorted, by scanning the NAS on the IO dispatcher.
 */
package com.example.photosynthesis

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Dossiers vides de la corbeille, triés. */
suspend fun TrashEngine.listEmptyTrashDirs(context: Context): List<String> = withContext(Dispatchers.IO) {
    val s = AppSettings(context)
    val empty = ArrayList<String>()
    // Only the emptyDirs output is used, and the file list that scan returns is dropped.
    TrashEngine.scan(s, TrashEngine.auth(s), arrayOf("_Trash"), emptySet(), metaOut = null, emptyDirs = empty)
    empty.sorted()
}
