/*
 * Pre-renders thumbnails into the pending-thumbnail directory for media that is neither recorded
 * as sent nor marked local-only. A shared atomic flag lets only one run proceed at a time. The run
 * first passes gates for the setting, permission, battery and power guard. It then prunes stale
 * reserve files and renders the missing thumbnails until a count, size, time, NAS or guard limit
 * stops it, and most exits after the flag is claimed record one status note.
 */
package com.example.photosynthesis

import android.content.Context
import java.io.File
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Pre-renders thumbnails on the device for the photos not yet sent and not kept local-only.
 * Self-limiting: stops after an item count, a reserve size or a time limit, when the NAS
 * becomes reachable, or when the power guard objects.
 *
 * [onProgress] delivers the running status line; returns the number of thumbnails made.
 */
suspend fun SyncEngine.pregenerateThumbs(context: Context, onProgress: (String) -> Unit): Int {
    // The flag is checked and claimed in one step; this early return sits outside the try, so a
    // refused call leaves the running owner's flag untouched.
    if (!SyncEngine.pregenActive.compareAndSet(false, true)) return 0   // another run is already active
    try {
    val settings = AppSettings(context)
    if (!settings.pregenThumbs) {
        SyncEngine.pregenNote(context, SyncEngine.tr(context, R.string.eng_pg_disabled)); return 0
    }
    if (!SyncEngine.hasMediaPermission(context)) {
        SyncEngine.pregenNote(context, SyncEngine.tr(context, R.string.eng_pg_noperm), error = true); return 0
    }
    if (!SyncEngine.batteryOkForPregen(context)) {
        SyncEngine.pregenNote(context, SyncEngine.tr(context, R.string.eng_pg_battery_low, RunLog.snapshot(context))); return 0
    }
    SyncEngine.powerGuard(context, settings, heavy = false)?.let {
        SyncEngine.pregenNote(context, SyncEngine.tr(context, R.string.eng_pg_postponed, it)); return 0
    }

    val db = SentDb(context)
    // Managed folders and reduced items are left out, so files produced by ReduceEngine never get
    // a thumbnail here.
    val photos = SyncEngine.listMedia(context, settings.folders.filterNot { ReduceEngine.isManagedFolder(it) }.toSet())
        .filterNot { ReduceEngine.isReducedItem(it) }
    val sent = db.allSentIds()
    val localOnly = db.idsWithStatus("LOCAL_ONLY")
    val candidates = photos.filter { it.id !in sent && it.id !in localOnly }

    val candidateIds = candidates.map { it.id }.toHashSet()
    val dir = SyncEngine.pendingThumbDir(context)
    var reserveBytes = 0L
    var stale = 0
    // Reserve files are named by media id; a name that is not a Long, or an id that is no longer a
    // candidate, is deleted and counted stale, while kept files seed reserveBytes so the cap check
    // includes earlier runs.
    dir.listFiles()?.forEach { f ->
        val id = f.nameWithoutExtension.toLongOrNull()
        if (id == null || id !in candidateIds) { f.delete(); stale++ } else reserveBytes += f.length()
    }
    val missing = candidates.filter { !SyncEngine.pendingThumbFile(context, it.id).exists() }
    // Candidates whose thumbnail file already exists count as ready and are reported but never
    // re-rendered.
    val ready = candidates.size - missing.size
    if (missing.isEmpty()) {
        SyncEngine.pregenNote(context, if (candidates.isEmpty()) {
            SyncEngine.tr(context, R.string.eng_pg_nothing)
        } else {
            SyncEngine.tr(context, R.string.eng_pg_ready, ready) +
                (if (stale > 0) " " + SyncEngine.tr(context, R.string.eng_pg_cleaned, stale) else "")
        })
        return 0
    }

    val t0 = System.currentTimeMillis()
    var made = 0; var unreadable = 0
    var stopReason = SyncEngine.tr(context, R.string.eng_pg_stop_done)
    // Limits: 300 thumbnails, 100 MiB reserve, 5 minutes per run
    for ((i, item) in missing.withIndex()) {
        // Cancellation throws here, and the finally still releases the flag.
        coroutineContext.ensureActive()
        if (made >= 300) { stopReason = SyncEngine.tr(context, R.string.eng_pg_stop_limit); break }
        if (reserveBytes >= SyncEngine.pendingThumbCap()) { stopReason = SyncEngine.tr(context, R.string.eng_pg_stop_full); break }
        if (System.currentTimeMillis() - t0 > 300_000L) { stopReason = SyncEngine.tr(context, R.string.eng_pg_stop_time); break }
        // The NAS check runs at i = 19, 39, … and the power guard at i = 9, 19, 29, …; at i = 19
        // both apply, NAS first.
        if (i % 20 == 19 && NasLink.resolve(context)) { stopReason = SyncEngine.tr(context, R.string.eng_pg_stop_nas); break }
        if (i % 10 == 9) {
            val why = SyncEngine.powerGuard(context, settings, heavy = false)
            if (why != null) {
                stopReason = SyncEngine.tr(context, R.string.eng_pg_stop_guard, why); break
            }
        }
        SyncEngine.setStep(i + 1, missing.size, item.name)
        onProgress(SyncEngine.tr(context, R.string.eng_prog_pregen, i + 1, missing.size, item.name))
        val bytes = ThumbMaker.make(context, item)
        // An unreadable item writes no file, so it stays missing and is tried again next run.
        if (bytes == null) { unreadable++; continue }
        SyncEngine.pendingThumbFile(context, item.id).writeBytes(bytes)
        reserveBytes += bytes.size; made++
    }
    // Items skipped by an early break: with 50 missing, 30 made and 5 unreadable, 15 are left.
    val left = missing.size - made - unreadable
    SyncEngine.pregenNote(context, listOfNotNull(
        SyncEngine.tr(context, R.string.eng_pg_prepared, made),
        SyncEngine.tr(context, R.string.eng_pg_already, ready),
        if (left > 0) SyncEngine.tr(context, R.string.eng_pg_left, left) else null,
        if (unreadable > 0) SyncEngine.tr(context, R.string.eng_pg_unreadable, unreadable) else null,
        SyncEngine.tr(context, R.string.eng_pg_reserve, RunLog.fmtBytes(reserveBytes, context)),
        RunLog.fmtDuration(System.currentTimeMillis() - t0),
        stopReason,
    ).joinToString(" · "))
    return made
    } finally { SyncEngine.pregenActive.set(false) }
}
