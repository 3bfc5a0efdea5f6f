/*
 * Gathers the gallery data in a fixed order. It syncs favorites into favNow, lists media when
 * permission allows, then fills pathsNow and favPathsNow as side outputs. It returns the media
 * together with the database statuses and the sent ids.
 */
package com.example.photosynthesis

import android.content.Context

import kotlin.jvm.internal.Ref

// Retourne les médias, les statuts et les ids déjà envoyés.
internal suspend fun loadGalleryData(
    favNow: Ref.ObjectRef<Set<String>>,
    context: Context,
    pathsNow: Ref.ObjectRef<Map<String, String>>,
    favPathsNow: Ref.ObjectRef<Set<String>>,
    db: SentDb
): Triple<List<MediaItem>, Map<Long, String>, Set<Long>> {
    favNow.element = Favorites.sync(context)
    val loaded = if (SyncEngine.hasMediaPermission(context)) {
        val selected = AppSettings(context).folders
        // Managed folders are left out here because the managed roots are listed separately just
        // below.
        val normal = selected.filter { !ReduceEngine.isManagedFolder(it) }
        val library = SyncEngine.listMedia(context, normal.toSet())
        val reduced = SyncEngine.listMedia(
            context,
            emptySet(),
            ReduceEngine.MANAGED_ROOTS
        )
        RunLog.memory(
            context,
            "galerie : ${library.size} + ${reduced.size} médias lus"
        )
        // Merges both lists, newest dateTaken first.
        ArrayList<MediaItem>(library.size + reduced.size).apply {
            addAll(library)
            addAll(reduced)
            sortByDescending { it.dateTaken }
        }
    } else {
        // Without permission the list stays empty, but the path maps and database reads still run.
        emptyList()
    }
    pathsNow.element = Favorites.pathMap(context, loaded)
    favPathsNow.element = Favorites.allPaths(context, false)
    return Triple(loaded, db.allStatuses(), db.allSentIds())
}
