/*
 * Returns the names of the root entries of one NAS folder, on the IO dispatcher, dropping entries
 * that listDir flags as true; a null listing or any failure other than cancellation gives an empty
 * list.
 */
package com.example.photosynthesis

import android.content.Context
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Noms des fichiers à la racine d'un dossier. Non-media inclus. */
suspend fun TrashEngine.listFiles(context: Context, dir: String): List<String> = withContext(Dispatchers.IO) {
    try {
        val s = AppSettings(context)
        TrashEngine.listDir(TrashEngine.url(s, dir) + "/", TrashEngine.auth(s))
            ?.filterNot { it.second }?.map { it.first }.orEmpty()
    } catch (e: CancellationException) {
        // Rethrown so that cancellation still propagates instead of ending as an empty list.
        throw e
    } catch (e: Exception) {
        emptyList()
    }
}
