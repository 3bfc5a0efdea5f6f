package com.example.photosynthesis

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * "Wipe the outside NAS" scopes: the current device only (leaf == this device's
 * leaf or below it), or all users (everything, including other devices').
 */
object NasWipe {

    /** Preview = (files in scope, files in scope that have no matching media on the
        phone). With a blank device name the device-only scope is empty. */
    suspend fun preview(context: Context, allUser: Boolean): Pair<Int, Int> = withContext(Dispatchers.IO) {
        val s = AppSettings(context)
        val db = SentDb(context)
        val myDev = s.deviceName.trim()
        val files = TrashEngine.listNasFiles(context).filter { (leaf, _) ->
            allUser || leaf == myDev || leaf.startsWith("$myDev/")
        }.filter { allUser || myDev.isNotEmpty() }
        val leafIds = db.allNasLeaves()
        val media = SyncEngine.listMedia(context, s.folders.toSet())
        val onPhone = HashSet<Pair<String, String>>()
        for (m in media) {
            // Reduced items are skipped, so their NAS copies count as NAS-only.
            if (ReduceEngine.isReducedItem(m)) continue
            onPhone.add((leafIds[m.id] ?: SyncEngine.nasLeafOf(context, m.folder)) to m.name)
        }
        // Matching is on the (leaf, name) pair, e.g. 10 files in scope with 7 matched gives (10,
        // 3).
        Pair(files.size, files.count { it !in onPhone })   // (all, NAS-only)
    }
}
