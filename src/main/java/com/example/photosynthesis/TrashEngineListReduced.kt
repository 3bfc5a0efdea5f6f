package com.example.photosynthesis

import android.content.Context
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Noms des réduites présentes dans `_reduced/<leaf>/`, lus sur le fil de fond. */
suspend fun TrashEngine.listReduced(context: Context, leaf: String): List<String> = withContext(Dispatchers.IO) {
    try {
        val s = AppSettings(context)
        // The trailing slash asks for the folder listing of `_reduced/<leaf>/`.
        TrashEngine.listDir(TrashEngine.url(s, "_reduced", leaf) + "/", TrashEngine.auth(s))
            ?.filterNot { it.second }?.map { it.first }.orEmpty()
    } catch (e: CancellationException) {
        // Any other failure gives an empty list, indistinguishable from a folder with no reduced
        // copies.
        throw e
    } catch (e: Exception) {
        // NAS injoignable : liste vide
        emptyList()
    }
}
