package com.example.photosynthesis

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.BatteryManager
import android.os.PowerManager
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * Persistent restore queue. Jobs are stored in `restore_queue.json` in the
 * app's files directory and processed by [RestoreWorker] through a unique
 * WorkManager chain. Each job holds a kind and a stable reference (NAS leaf
 * or media id), so the actual MediaItem or TrashEntry is looked up again when
 * the job runs.
 *
 * The running work publishes its progress to [state].
 */
object RestoreEngine {

    /**
     * All three enqueue functions share this unique work name, so every job runs through one
     * serial worker chain.
     */
    const val WORK = "photosynthesis_restore"

    /** Live status text. Written by [setState]. */
    val state = MutableStateFlow("")

    fun setState(context: Context, text: String) {
        state.value = text
        // The widget is told whether the status text is empty, as well as getting the new text.
        WidgetState.refresh(context, text.isEmpty())
    }

    /**
     * A missing or unparsable file reads as an empty queue (see read).
     */
    private fun file(context: Context) = File(context.filesDir, "restore_queue.json")

    /** Adds items to the restore queue and enqueues the restore worker. */
    @Synchronized
    fun enqueue(
        context: Context,
        // Pairs of (NAS leaf path, file name)
        targets: List<Pair<String, String>>,
        reduced: Boolean
    ) {
        // Read-modify-write of the whole file. @Synchronized on the object keeps concurrent
        // enqueues from overwriting each other's entries.
        val arr = read(context)
        for ((leaf, name) in targets)
            // Unlike the other job types, these entries have no "k" key.
            arr.put(JSONObject().put("l", leaf).put("n", name).put("r", reduced))
        file(context).writeText(arr.toString())

        // One worker request is appended per enqueue call. APPEND_OR_REPLACE starts a new chain
        // when the existing one has failed or been cancelled, so a dead chain does not block new
        // jobs.
        val req = OneTimeWorkRequestBuilder<RestoreWorker>().build()
        WorkManager.getInstance(context)
            .beginUniqueWork(WORK, ExistingWorkPolicy.APPEND_OR_REPLACE, req)
            .enqueue()
        setState(context, AppLocale.str(context, R.string.restore_starting))
    }

    /**
     * Queue item jobs by media id; the item is looked up again when the job
     * runs (see [runJob]).
     *
     * [kind]:
     *  - "orig"   — bring back the original photo.
     *  - "local"  — if the item was sent to the NAS, move the NAS copy to the
     *    trash, then keep the item as local only.
     *  - "delred" — discard the reduced copy.
     */
    @Synchronized
    fun enqueueJobs(context: Context, kind: String, targets: List<Pair<Long, String>>) {
        val arr = read(context)
        for ((id, name) in targets)
            arr.put(JSONObject().put("k", kind).put("i", id).put("n", name))
        file(context).writeText(arr.toString())

        val req = OneTimeWorkRequestBuilder<RestoreWorker>().build()
        WorkManager.getInstance(context)
            .beginUniqueWork(WORK, ExistingWorkPolicy.APPEND_OR_REPLACE, req)
            .enqueue()
        setState(context, AppLocale.str(context, R.string.restore_starting))
    }

    /**
     * Queue trash jobs for [kind] ("tr_del" = delete forever on the NAS,
     * otherwise restore from the trash and download the file).
     * Each job stores leaf, stored name and original name so the worker can
     * rebuild the TrashEntry.
     */
    @Synchronized
    fun enqueueTrash(context: Context, kind: String, entries: List<TrashEntry>) {
        val arr = read(context)
        for (e in entries)
            arr.put(JSONObject().put("k", kind).put("l", e.leaf).put("s", e.storedName)
                .put("n", e.originalName))
        file(context).writeText(arr.toString())

        val req = OneTimeWorkRequestBuilder<RestoreWorker>().build()
        WorkManager.getInstance(context)
            .beginUniqueWork(WORK, ExistingWorkPolicy.APPEND_OR_REPLACE, req)
            .enqueue()
        setState(context, AppLocale.str(context, R.string.restore_starting))
    }

    /**
     * Run a trash job: rebuild the TrashEntry (dated today), then either
     * delete it forever or restore it from the trash and download the file
     * from the NAS.
     *
     * Returns null on success, otherwise the error text.
     */
    suspend fun runTrashJob(
        context: Context, kind: String, leaf: String, stored: String, original: String
    ): String? {
        // The original trash date is not stored, so the rebuilt entry is dated today.
        val entry = TrashEntry(leaf, stored, original, LocalDate.now())
        if (kind == "tr_del") return TrashEngine.deleteForever(context, entry)
        val restoreError = TrashEngine.restore(context, entry)
        // "code 404" and "already exists on the NAS" mean the restore step is
        // already done, so go on with the download.
        if (restoreError != null
            && restoreError != AppLocale.str(context, R.string.trash_err_code, 404)
            && restoreError != AppLocale.str(context, R.string.trash_err_exists_nas)) return restoreError
        return SyncEngine.downloadFromNas(context, leaf, original, null)
    }

    @Synchronized
    fun peekRaw(context: Context): JSONObject? {
        val arr = read(context)
        // Only looks at the first job and does not remove it. The caller removes it with
        // removeFirst.
        return if (arr.length() == 0) null else arr.getJSONObject(0)
    }

    /**
     * Look up a job's MediaItem by id at run time: first in the regular
     * folders, then in the managed roots.
     * Returns null if the item can no longer be found.
     */
    fun findItem(context: Context, id: Long): MediaItem? {
        val regular = AppSettings(context).folders.filter { !ReduceEngine.isManagedFolder(it) }
        SyncEngine.listMedia(context, regular.toSet()).firstOrNull { it.id == id }?.let { return it }
        return SyncEngine.listMedia(context, emptySet(), ReduceEngine.MANAGED_ROOTS)
            .firstOrNull { it.id == id }
    }

    /**
     * Execute a queue job. Returns null on success (or when nothing was
     * found to be done), otherwise the error text.
     */
    suspend fun runJob(context: Context, kind: String, id: Long): String? {
        // An item that can no longer be found ends the job as a success, so it is dropped rather
        // than retried.
        val item = withContext(Dispatchers.IO) { findItem(context, id) } ?: return null
        val db = SentDb(context)
        return when (kind) {
            "delred" -> {
                val orig = SyncEngine.resolveOriginal(context, item)
                withContext(Dispatchers.IO) {
                    // If no original resolves, the reduced copy is still discarded.
                    if (orig != null) db.queueTrash(listOf(orig.second to orig.third))
                    ReduceEngine.discard(context, listOf(item.baseUri))
                }
                null
            }
            "orig" -> {
                val res = SyncEngine.downloadOriginal(context, item)
                // Any result that isOriginalRestored does not accept is returned as the error
                // text.
                if (SyncEngine.isOriginalRestored(context, res)) null else res
            }
            "local" -> {
                // If the item was sent to the NAS, move the NAS copy to the
                // trash first, then mark it as local only.
                val wasOnNas = withContext(Dispatchers.IO) { db.allSentIds().contains(id) }
                if (wasOnNas) {
                    val leaf = withContext(Dispatchers.IO) {
                        SyncEngine.nasLeafOfItem(context, item, db)
                    }
                    val err = TrashEngine.moveToTrash(context, leaf, item.name)
                    // A copy already absent from the NAS counts as moved. On any other error, this
                    // returns before the sent mark or the status is changed.
                    if (err != null && !NasLink.isAbsentMessage(context, err)) return err
                    withContext(Dispatchers.IO) { db.unmarkSent(id) }
                }
                withContext(Dispatchers.IO) { db.setStatus(listOf(id), "LOCAL_ONLY") }
                null
            }
            else -> null
        }
    }

    // --- queue handling ------------------------------------------

    @Synchronized
    private fun read(context: Context): JSONArray =
        try { JSONArray(file(context).readText()) } catch (e: Exception) { JSONArray() }

    /** Remove the first item. */
    @Synchronized
    fun removeFirst(context: Context) {
        val arr = read(context)
        val next = JSONArray()
        // Copies entries 1..n-1. An empty queue is rewritten as "[]".
        for (i in 1 until arr.length()) next.put(arr.get(i))
        file(context).writeText(next.toString())
    }

    /** Increments and returns the attempt counter of the first item. */
    @Synchronized
    fun bumpFirst(context: Context): Int {
        val arr = read(context)
        // On an empty queue this returns 0 and writes nothing.
        if (arr.length() == 0) return 0
        val o = arr.getJSONObject(0)
        // With no "a" key yet, the first bump returns 1.
        val n = o.optInt("a", 0) + 1
        o.put("a", n)
        file(context).writeText(arr.toString())
        return n
    }

    @Synchronized
    fun remaining(context: Context): Int = read(context).length()

    @Synchronized
    fun clear(context: Context) {
        // Only deletes the file. Queued work is not cancelled, and read then sees an empty queue.
        file(context).delete()
    }

    // --- condition checks ------------------------------------------------

    /** Active network is metered. */
    fun isMetered(context: Context): Boolean = try {
        // Any failure counts as not metered.
        context.getSystemService(ConnectivityManager::class.java)!!.isActiveNetworkMetered
    } catch (e: Exception) { false }

    /** Battery percentage when below 15 % and not charging, otherwise null. */
    fun batteryLow(context: Context): Int? {
        // With a null receiver, this returns the sticky battery intent without registering
        // anything.
        val intent = context.registerReceiver(
            null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        ) ?: return null
        val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100)
        val status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
        val charging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
            status == BatteryManager.BATTERY_STATUS_FULL
        // A missing level (-1) gives null. A full battery counts as charging.
        if (level < 0 || charging) return null
        // For example, level 7 with scale 50 gives 14, which is returned. Level 30 with scale 100
        // gives 30, which returns null.
        val pct = level * 100 / scale
        return if (pct < 15) pct else null
    }

    /** Device is thermally stressed (severe or worse). */
    fun tooHot(context: Context): Boolean = try {
        // Any failure counts as not too hot.
        context.getSystemService(PowerManager::class.java)!!.currentThermalStatus >=
            PowerManager.THERMAL_STATUS_SEVERE
    } catch (e: Exception) { false }
}
