/*
 * Returns the names under _thumbnails/<leaf> as a set, dropping entries that listDir flags as
 * true; a null listing gives an empty set.
 */
package com.example.photosynthesis

import android.content.Context
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Noms des miniatures d'un dossier ; null si le NAS est injoignable. */
suspend fun TrashEngine.listThumbs(context: Context, leaf: String): Set<String>? = withContext(Dispatchers.IO) {
    try {
        val s = AppSettings(context)
        TrashEngine.listDir(TrashEngine.url(s, "_thumbnails", leaf) + "/", TrashEngine.auth(s))
            ?.filterNot { it.second }?.map { it.first }.orEmpty().toSet()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // A failure gives null instead, so callers can tell it apart from an empty folder.
        null
    }
}
