package com.example.photosynthesis

import android.content.Context

/**
 * Noms de fichiers (hors dossiers) présents dans chaque feuille, une requête par feuille.
 * Renvoie null si la racine ne peut pas être listée.
 */
internal suspend fun TrashEngine.namesInLeaves(
    context: Context,
    leaves: Set<String>
): Map<String, Set<String>>? {
    val s = AppSettings(context)
    val auth = TrashEngine.auth(s)
    // A null here means the root cannot be listed. A leaf that fails to list just maps to an empty
    // set.
    if (TrashEngine.listDir(TrashEngine.url(s) + "/", auth) == null) return null
    return leaves.associateWithTo(HashMap()) { leaf ->
        TrashEngine.listDir(TrashEngine.url(s, leaf) + "/", auth)
            ?.filter { !it.second }?.map { it.first }?.toSet() ?: emptySet()
    }
}
