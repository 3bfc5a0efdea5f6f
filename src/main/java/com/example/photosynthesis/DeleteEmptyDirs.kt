package com.example.photosynthesis

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.Request
import kotlin.coroutines.coroutineContext

/**
 * Supprime physiquement les dossiers réellement vides.
 * Sûr : un dossier non vide est signalé, jamais effacé.
 */
internal suspend fun TrashEngine.deleteEmptyDirs(
    context: Context,
    dirs: List<String>,
    inTrash: Boolean = false,
): TrashEngine.EmptyDirsResult = withContext(Dispatchers.IO) {
    val s = AppSettings(context)
    val auth = TrashEngine.auth(s)
    // Ne supprimer que les ANCÊTRES : un parent vide supprimé emporte son
    // arbre (récursif).
    val all = dirs.map { it.trim('/') }.filter { it.isNotEmpty() }.toSet()
    // Keeps only paths with no ancestor in the set: from a, a/b and a/b/c, only a remains.
    val top = all.filter { p -> all.none { it != p && p.startsWith("$it/") } }.sorted()
    var removed = 0
    val kept = ArrayList<String>()
    for (leaf in top) {
        // Checked before each remote call; directories already deleted stay deleted.
        coroutineContext.ensureActive()
        val url = if (inTrash) TrashEngine.url(s, "_Trash", leaf)
                  else TrashEngine.url(s, leaf)
        // Test profond : sans lui, un dossier dont seuls les sous-dossiers
        // contiennent des fichiers serait effacé avec eux.
        if (TrashEngine.hasFileDeep(s, auth, "$url/")) { kept.add(leaf); continue }
        val code = TrashEngine.code(
            Request.Builder().url(url).header("Authorization", auth).delete().build(),
        )
        // A 404 counts as removed because the directory is already gone. Other codes are reported
        // with the code appended.
        if (code in 200..299 || code == 404) removed++ else kept.add("$leaf (code $code)")
    }
    TrashEngine.EmptyDirsResult(removed, kept)
}
