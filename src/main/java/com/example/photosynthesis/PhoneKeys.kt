package com.example.photosynthesis

import android.content.Context

import androidx.compose.runtime.MutableState

// Clés (dossier NAS, nom) des médias affichés ; les médias réduits sans entrée d'index sont ignorés.
internal suspend fun phoneKeys(
    db: SentDb,
    context: Context,
    items: MutableState<
        List<MediaItem>
    >
): HashSet<Pair<String, String>> {
    val nasLeaves = db.allNasLeaves()
    val reducedIndex = db.reducedIndex()
    return items.value.mapNotNullTo(HashSet()) { item ->
        if (ReduceEngine.isReducedItem(item)) {
            // Reduced media are keyed by (isVideo, id); second and third give folder and name.
            val upload = reducedIndex[item.isVideo to item.id]
            if (upload != null) upload.second to upload.third else null
        } else {
            (nasLeaves[item.id] ?: SyncEngine.nasLeafOf(context, item.folder)) to item.name
        }
    }
}
