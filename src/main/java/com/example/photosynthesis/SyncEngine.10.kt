package com.example.photosynthesis

import android.content.Context
import android.net.Uri
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object SyncEngine {

    class ResetResult(val deleted: Int, val needConfirm: List<Uri>)

    /** NAS leaf of a local folder for this device. */
    fun nasLeafOf(context: Context, folder: String): String {
        val dn = AppSettings(context).deviceName
        val leaf = leafOf(folder)
        return if (dn.isEmpty()) leaf else "$dn/$leaf"
    }

    /** Leaf to use for this specific item (stored leaf beats the folder pattern). */
    fun nasLeafOfItem(context: Context, item: MediaItem, db: SentDb = SentDb(context)): String =
        db.nasLeafFor(item.id) ?: nasLeafOf(context, item.folder)

    /**
     * Own-phone leaf or not. Own if under this device's prefix, or (legacy:
     * without a device name) if it is single-level, the stored NAS leaf of one of
     * our own items (found in the db) or the leaf of a configured folder.
     * Otherwise it was received from another phone.
     */
    fun isOwnLeaf(context: Context, leaf: String): Boolean {
        val s = AppSettings(context)
        val dn = s.deviceName
        if (dn.isNotEmpty()) return leaf.startsWith("$dn/")
        if (!leaf.contains('/')) return true // single-level = probably ours (legacy)
        val received = SentDb(context).allNasLeaves().values
        if (leaf in received) return true
        return s.folders.any { leafOf(it) == leaf }
    }

    /** Phone folder that a NAS leaf is imported into. */
    internal fun phoneFolderFor(context: Context, settings: AppSettings, leaf: String, video: Boolean): String =
        if (isOwnLeaf(context, leaf)) {
            val dn = settings.deviceName
            val rel = if (dn.isNotEmpty()) leaf.removePrefix("$dn/") else leaf
            // A leaf starting at Movies, Pictures or DCIM is used as-is; otherwise a
            // configured folder with that leaf, else a folder under DCIM.
            val top = rel.substringBefore('/')
            if (top == "Movies" || top == "Pictures" || top == "DCIM") {
                "$rel/"
            } else {
                (settings.folders.firstOrNull { leafOf(it) == rel } ?: "DCIM/$rel/")
            }
        } else {
            // Leaf of another device: import folder chosen by media type.
            ReduceEngine.importFolder(leaf, video)
        }

    /** Configured folder path with outer slashes and empty segments removed; "Photos" if nothing is left. */
    fun leafOf(folder: String): String {
        val parts = folder.trim('/').split('/').filter { it.isNotEmpty() }
        return when {
            parts.isEmpty() -> "Photos"
            parts.size == 1 -> parts[0]
            else -> parts.joinToString("/")
        }
    }

    /** SHA-256 of the NAS copy, null if it is missing; throws if the NAS doesn't answer. */
    suspend fun checkOnNas(context: Context, item: MediaItem): String? = withContext(Dispatchers.IO) {
        check(SmbClient.isReachable(AppSettings(context).nasHost)) { tr(context, R.string.eng_nas_unreachable) }
        SmbClient.sha256File(nasLeafOf(context, item.folder), ReduceEngine.nasName(item))
    }

    /**
     * Items under a managed root whose leaf below that root is not one of
     * this device's own leaves.
     */
    internal fun receivedItems(context: Context): List<MediaItem> =
        listMedia(context, emptySet(), ReduceEngine.MANAGED_ROOTS).filter { item ->
            val rel = ReduceEngine.MANAGED_ROOTS.firstOrNull { item.folder.startsWith(it) }
                ?: return@filter false
            val leaf = item.folder.removePrefix(rel).trim('/')
            leaf.isNotEmpty() && !isOwnLeaf(context, leaf)
        }

    /** How many received items there are. */
    suspend fun countReceived(context: Context): Int = withContext(Dispatchers.IO) {
        receivedItems(context).size
    }

    /** List received items. */
    suspend fun listReceived(context: Context): List<MediaItem> = withContext(Dispatchers.IO) {
        receivedItems(context)
    }

    /** NAS leaf pertaining to a received item (its path below the managed root). */
    fun leafOfReceived(item: MediaItem): String? {
        val rel = ReduceEngine.MANAGED_ROOTS.firstOrNull { item.folder.startsWith(it) } ?: return null
        return item.folder.removePrefix(rel).trim('/').takeIf { it.isNotEmpty() }
    }

    /**
     * Reset: deletes received items from the gallery, then resets their stored state.
     */
    suspend fun resetReceived(context: Context): ResetResult {
        val received = receivedItems(context)
        val del = removeReceived(context, received)
        withContext(Dispatchers.IO) { SentDb(context).resetReceived() }
        return del
    }

    /** Removes specific received items from the gallery (without the reset of their state). */
    suspend fun removeReceived(context: Context, received: List<MediaItem>): ResetResult =
        withContext(Dispatchers.IO) {
            var deleted = 0
            val needConfirm = mutableListOf<Uri>()
            for (item in received) {
                try {
                    if (context.contentResolver.delete(item.uri, null, null) > 0) deleted++
                } catch (e: SecurityException) {
                    // Deletion of media owned by another app needs the user's consent.
                    needConfirm += item.uri
                }
            }
            ResetResult(deleted, needConfirm)
        }

    /**
     * Cleans orphan thumbs on demand, without a limit, reporting progress.
     */
    suspend fun cleanThumbsNow(context: Context, onProgress: (String) -> Unit = {}): String = try {
        onProgress(tr(context, R.string.eng_prog_orphans))
        val gone = TrashEngine.purgeOrphanThumbs(context, Int.MAX_VALUE) { done, total ->
            onProgress(tr(context, R.string.eng_prog_clean, done, total))
        }
        val db = SentDb(context)
        for ((sub, name) in gone) db.unmarkThumbDone(sub, name)
        if (gone.isEmpty()) tr(context, R.string.eng_clean_none)
        else tr(context, R.string.eng_clean_done, gone.size)
    } catch (e: CancellationException) {
        throw e // never swallow cancellation
    } catch (e: Exception) {
        tr(context, R.string.eng_clean_failed, e.message.toString())
    }

    /** Clean up orphan thumbs, at most once a day. */
    private suspend fun cleanOrphanThumbs(context: Context, db: SentDb) {
        val sp = context.getSharedPreferences("photosynthesis_settings", Context.MODE_PRIVATE)
        val today = LocalDate.now().toString()
        if (sp.getString("lastThumbClean", "") == today) return
        val gone = TrashEngine.purgeOrphanThumbs(context)
        for ((sub, name) in gone) db.unmarkThumbDone(sub, name)
        // Only mark "today" as done when fewer than 300 were removed,
        // so a large backlog is picked up again on the next run.
        if (gone.size < 300) sp.edit().putString("lastThumbClean", today).apply()
    }
}
