/*
 * Lists previously sent media that are no longer on the phone but still on the NAS, and hands
 * chosen entries to either a NAS-trash step or a keep step. compute gathers the sent records, the
 * phone's current image and video ids, the NAS listing and several exclusion sets, then filters
 * the records one by one. Nothing is deleted here. trashOnNas and keep only run their delegate on
 * the IO dispatcher.
 */
package com.example.photosynthesis

import android.content.Context
import android.provider.MediaStore
import java.time.LocalDateTime
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

/**
 * 周期复核：找出曾送 NAS、手机上已不在、NAS 上仍在的文件，作为候选清单。
 * 只产出清单，不做任何删除。
 */
object PeriodReview {

    /**
     * whenMs comes from whenOf, so it may be the capture time, a time parsed from the name, or the
     * send time.
     */
    class Cand(val id: Long, val leaf: String, val name: String, val whenMs: Long) {
        val key get() = "$leaf/$name"
    }

    /**
     * On success, error is empty. On any failure, list is empty and error holds a message.
     */
    class Result(val list: List<Cand>, val error: String)

    /**
     * Matches yyyyMMdd and HHmmss digits with an optional underscore or hyphen between them. The
     * year must begin with 19 or 20.
     */
    private val nameDate = Regex("((?:19|20)\\d{2})(\\d{2})(\\d{2})[_-]?(\\d{2})(\\d{2})(\\d{2})")

    /**
     * Collects MediaStore ids of external image and video items. If the query returns null, the
     * set is empty.
     */
    private fun phoneIds(context: Context): Set<Long> {
        val ids = HashSet<Long>()
        val sel = "${MediaStore.Files.FileColumns.MEDIA_TYPE} IN (?, ?)"
        val args = arrayOf("${MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE}", "${MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO}")
        context.contentResolver.query(MediaStore.Files.getContentUri("external"), arrayOf(MediaStore.MediaColumns._ID), sel, args, null)?.use { c ->
            val i = c.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)
            while (c.moveToNext()) ids.add(c.getLong(i))
        }
        return ids
    }

    /** 拍摄时间：优先 taken，其次文件名中的日期时间，最后退回送出时间。 */
    private fun whenOf(r: SentDb.SentFull): Long {
        if (r.taken > 0) return r.taken
        // Impossible values such as month 13 make LocalDateTime.of throw. The catch then falls
        // through to sentAt.
        nameDate.find(r.name)?.let { try { return LocalDateTime.of(it.groupValues[1].toInt(), it.groupValues[2].toInt(), it.groupValues[3].toInt(), it.groupValues[4].toInt(), it.groupValues[5].toInt(), it.groupValues[6].toInt()).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli() } catch (_: Exception) {} }
        return r.sentAt
    }

    /** 候选：手机已无、非仅-NAS 已完成、属本机目录、NAS 上仍在，且未排队回收、未被缩减、未被复核保留。 */
    suspend fun compute(context: Context): Result = withContext(Dispatchers.IO) {
        try {
            if (!SyncEngine.hasMediaPermission(context)) return@withContext Result(emptyList(), context.getString(R.string.pr_no_perm))
            val db = SentDb(context); val all = db.allSentFull()
            val phone = phoneIds(context)
            // An empty id set while records exist is treated as unreadable. Otherwise every record
            // would look removed from the phone.
            if (all.isNotEmpty() && phone.isEmpty()) return@withContext Result(emptyList(), context.getString(R.string.pr_phone_unreadable))
            val onNas = TrashEngine.listNasFilesWithMeta(context).first.toHashSet()
            val nasOnlyDone = db.nasOnlyDone(); val kept = db.reviewKept()
            val queued = db.queuedTrash().toHashSet()
            // The second and third values of each entry become pairs so they can be compared with
            // the same leaf-name key as the other sets.
            val reduced = db.reducedIndex().values.map { it.second to it.third }.toHashSet()

            val out = ArrayList<Cand>()
            for (r in all) {
                if (phone.contains(r.id)) continue             // 仍在手机：不算
                if (nasOnlyDone.contains(r.id)) continue            // 仅-NAS通道已成功：完整
                // Uses the stored leaf, or derives it from the folder when it is null, and skips
                // leaves that do not belong to this device.
                val leaf = r.leaf ?: SyncEngine.nasLeafOf(context, r.folder); if (!SyncEngine.isOwnLeaf(context, leaf)) continue
                val key = leaf to r.name
                // NAS 上没有、已在回收队列或已缩减 → 不算
                if (!onNas.contains(key) || queued.contains(key) || reduced.contains(key)) continue
                // 复核时保留过的(kept)除外
                if (kept.contains("$leaf/${r.name}")) continue; out.add(Cand(r.id, leaf, r.name, whenOf(r)))
            }
            Result(out, "")
        } catch (e: CancellationException) { throw e } catch (e: Exception) {
            // A null exception message is shown as the text "null".
            Result(emptyList(), context.getString(R.string.pr_error, e.message.toString()))
        }
    }

    /** 勾选的：排进 NAS 回收站并标为 NAS-only 已处理（trashChosenIo），在 IO 线程。 */
    suspend fun trashOnNas(context: Context, db: SentDb, chosen: List<Cand>) =
        withContext(Dispatchers.IO) { trashChosenIo(db, chosen) }

    /** 勾选的：标为复核已留下（keepChosenIo），在 IO 线程。 */
    suspend fun keep(context: Context, db: SentDb, chosen: List<Cand>) =
        withContext(Dispatchers.IO) { keepChosenIo(db, chosen) }
}
