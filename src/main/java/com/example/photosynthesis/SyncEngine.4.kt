package com.example.photosynthesis

import android.content.Context
import android.provider.MediaStore
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONObject

object SyncEngine {

    private val collections = listOf(
        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
        MediaStore.Video.Media.EXTERNAL_CONTENT_URI
    )

    suspend fun applyFolderRename(context: Context, old: String, newFolder: String): Boolean =
        withContext(Dispatchers.IO) { applyFolderRenameWork(context, old, newFolder) }

    suspend fun forgetGoneFolder(context: Context, old: String, deleteOnNas: Boolean): String =
        withContext(Dispatchers.IO) { forgetGoneFolderWork(context, old, deleteOnNas) }

    /**
     * Aizmirst mapes, kuras ierīcē vairs nav atrodamas. Mape vispirms tiek atzīmēta kā pazudusi,
     * un tiek aizmirsta tikai tad, ja tā joprojām ir pazudusi pēc septiņām dienām.
     * Atgriež aizmirsto mapju skaitu.
     */
    internal suspend fun cleanGoneFolders(context: Context, db: SentDb): Int {
        val settings = AppSettings(context)
        // Managed folders are never forgotten here.
        val selected = settings.folders.filter { !ReduceEngine.isManagedFolder(it) }
        if (selected.isEmpty()) return 0
        // An unreadable mark string starts over with no marks.
        val marks = try {
            JSONObject(settings.goneFolders.ifBlank { "{}" })
        } catch (e: Exception) {
            JSONObject()
        }
        val folderOf = db.allSentFolders()
        val now = System.currentTimeMillis()
        var removed = 0
        var dirty = false
        for (f in selected) {
            currentCoroutineContext().ensureActive()
            val key = FolderPolicy.norm(f)
            var gone = listMedia(context, setOf(f)).isEmpty()
            if (gone) {
                // Mape ir tukša, bet kāds no tās nosūtītajiem failiem var vēl būt MediaStore citur.
                val ids = folderOf.filter { FolderPolicy.norm(it.value) == key }.keys.toList()
                // Ids are queried in batches of 500 to bound the IN list; one hit in either
                // collection means the folder is not gone.
                for (chunk in ids.chunked(500)) {
                    if (!gone) break
                    for (collection in collections) {
                        context.contentResolver.query(
                            collection, arrayOf("_id"),
                            "_id IN (" + chunk.joinToString(",") + ")", null, null
                        )?.use { cursor ->
                            if (cursor.moveToFirst()) gone = false
                        }
                    }
                }
            }
            val leaf = nasLeafOf(context, f)
            if (gone) {
                // A null result from leafExists counts as present, so only a definite false lets
                // the folder stay gone.
                if (TrashEngine.leafExists(context, leaf) != false) gone = false
            }
            // A folder that shows up again loses its mark, so the seven days start over if it
            // vanishes later.
            if (!gone) {
                if (marks.has(key)) {
                    marks.remove(key)
                    dirty = true
                }
                continue
            }
            // A missing mark reads as 0, so the first gone run only records the time; forgetting
            // needs a later run at least seven days on.
            val since = marks.optLong(key, 0L)
            if (since == 0L) {
                marks.put(key, now)
                dirty = true
                continue
            }
            // 7 dienas milisekundēs
            if (now - since >= 7L * 24 * 60 * 60 * 1000) {
                db.forgetFolder(f, leaf)
                settings.folders = settings.folders - f
                RenameProposals.remove(settings, f)
                marks.remove(key)
                dirty = true
                RunLog.tag(
                    context, tr(context, R.string.eng_tag_move),
                    tr(context, R.string.eng_log_folder_forgotten, key)
                )
                removed++
            }
        }
        // Marks are written back once, and only if something changed.
        if (dirty) settings.goneFolders = marks.toString()
        return removed
    }

    /**
     * Piesaista nosūtītos ierakstus, kuru faili ierīcē vairs nav, jauniem failiem ar to pašu
     * nosaukumu, izmēru un uzņemšanas laiku. Atgriež pārnesto ierakstu skaitu.
     */
    internal fun recognizeMoved(context: Context, db: SentDb, photos: List<MediaItem>): Int {
        // Laika zīmogi sakrīt, ja atšķiras ne vairāk kā par 2 sekundēm.
        fun same(a: Long, b: Long): Boolean = abs(a - b) <= 2000L

        val ledger = db.allSentRows()
        if (ledger.isEmpty()) return 0
        val byId = photos.associateBy { it.id }

        // Aizpilda trūkstošo izmēru un uzņemšanas laiku ierakstiem, kuru fails vēl ir ierīcē.
        val fills = ledger.mapNotNull { r ->
            val p = byId[r.id] ?: return@mapNotNull null
            // Only records whose size is still 0 are filled, from the file that still has the same
            // id.
            if (r.size == 0L && p.size > 0) Triple(p.id, p.size, p.dateTaken) else null
        }
        db.fillSignatures(fills)

        // Nosūtītie ieraksti, kuru fails ierīcē vairs nav atrodams.
        val missing = ledger.filter {
            // Records without size or capture time cannot be matched, so they are left out.
            byId[it.id] == null && it.size > 0 && it.taken > 0
        }
        if (missing.isEmpty()) return 0

        // Ierīces faili, kas vēl nav nosūtīti un nav atzīmēti kā LOCAL_ONLY.
        val localOnlyIds = db.idsWithStatus("LOCAL_ONLY")
        val sentIds = ledger.map { it.id }.toHashSet()
        // Ids already in the ledger are excluded, so a record never moves onto a file another
        // record holds.
        val pool = photos.filter {
            it.id !in sentIds && it.id !in localOnlyIds && it.size > 0
        }
        if (pool.isEmpty()) return 0

        var moved = 0
        for (m in missing) {
            val candidates = pool.filter {
                it.name == m.name && it.size == m.size &&
                    same(it.dateTaken, m.taken)
            }
            if (candidates.size != 1) continue
            val n = candidates[0]
            // Pārnes ierakstu tikai tad, ja atbilstība ir viennozīmīga abos virzienos.
            val otherMissing = missing.count {
                it.name == n.name && it.size == n.size &&
                    same(it.taken, n.dateTaken)
            }
            // The move is skipped unless the new file also matches exactly one missing record, so
            // two look-alike files never take each other's records.
            if (otherMissing != 1) continue
            db.transferSent(m.id, n.id, n.size, n.dateTaken)
            RunLog.tag(
                context, tr(context, R.string.eng_tag_move),
                tr(context, R.string.eng_log_move_recognized, n.name, m.id, n.id, n.folder)
            )
            moved++
        }
        return moved
    }

    internal fun waitingMessage(context: Context, settings: AppSettings): String {
        val two = settings.baseUrl2.isNotBlank()
        return tr(context, if (two) R.string.eng_waiting_msg_both else R.string.eng_waiting_msg)
    }

}
