package com.example.photosynthesis

import android.content.Context
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

object SyncEngine {
    // Remote items removed automatically during the run; reported and reset by postSync.
    @Volatile private var autoRemovedRemote = 0

    // Heavy items skipped during the run; reported by postSync.
    @Volatile internal var heavySkipped = 0

    // Set by postSync when heavy items were skipped.
    @Volatile private var powerPause = false

    @Volatile internal var recognizedMoves = 0

    @Volatile private var powerRetryMin = 15

    // Per-sync thumbnail counters, logged and reset at each postSync.
    private val thumbReused = AtomicInteger(0)
    private val thumbFresh = AtomicInteger(0)

    // Renames waiting to be reported in the next summary.
    private val lastRenames = CopyOnWriteArrayList<Pair<String, String>>()

    internal suspend fun postSync(
        context: Context,
        db: SentDb,
        photos: List<MediaItem>,
        onProgress: (String) -> Unit,
    ): String {
        // Messages appear in the summary in the order the phases add them.
        val parts = ArrayList<String>()
        // Each phase records its duration; the list is logged and stored at the end.
        val times = ArrayList<String>()
        var lap = System.currentTimeMillis()
        fun lapMark(label: String) {
            val now = System.currentTimeMillis()
            // Whole seconds, truncated: a 2,999 ms phase is logged as 2.
            times.add(tr(context, R.string.eng_lap_fmt, label, (now - lap) / 1000L))
            lap = now
        }

        // Publish sharing rules, favorites and reinstall state; a failure does not stop the sync.
        try { RulesSync.publish(context) } catch (e: CancellationException) { throw e } catch (_: Exception) {}
        // CancellationException is rethrown in every guarded phase so that cancelling the
        // coroutine still stops the sync. Only other failures are swallowed.
        try { Favorites.publish(context) } catch (e: CancellationException) { throw e } catch (_: Exception) {}
        try { ReinstallState.publish(context) } catch (e: CancellationException) { throw e } catch (_: Exception) {}

        // Drain the trash queue; it must never take down the sync.
        val trashed = try { drainTrashQueue(context, db, onProgress) } catch (e: CancellationException) { throw e } catch (_: Exception) { 0 }
        lapMark(tr(context, R.string.eng_lap_trash))
        if (trashed > 0) parts.add(tr(context, R.string.eng_part_trashed, trashed))
        // The given photos plus the non-reduced items found under the managed roots.
        val everything = photos + listMedia(context, emptySet(), ReduceEngine.MANAGED_ROOTS)
            .filterNot { ReduceEngine.isReducedItem(it) }
        lapMark(tr(context, R.string.eng_lap_rules))
        try { publishMissingReduced(context, db, onProgress) } catch (e: CancellationException) { throw e } catch (_: Exception) {}
        lapMark(tr(context, R.string.eng_lap_reduced_shared))
        try { publishMissingThumbs(context, db, everything, onProgress) } catch (e: CancellationException) { throw e } catch (_: Exception) {}
        lapMark(tr(context, R.string.eng_lap_thumbs))
        try { cleanOrphanThumbs(context, db) } catch (e: CancellationException) { throw e } catch (_: Exception) {}
        lapMark(tr(context, R.string.eng_lap_thumbs_clean))
        val movedCount = try { relocateMoved(context, db, photos, onProgress) }
        catch (e: CancellationException) { throw e } catch (_: Exception) { 0 }
        lapMark(tr(context, R.string.eng_lap_moves))
        if (movedCount > 0) parts.add(tr(context, R.string.eng_part_moved, movedCount))
        // Renames are only proposed in the summary, by their old name.
        for ((oldName, _) in lastRenames) parts.add(tr(context, R.string.eng_part_rename_ask, oldName))
        // Cleared after reporting so each rename appears in one summary only.
        lastRenames.clear()
        if (recognizedMoves > 0) {
            parts.add(tr(context, R.string.eng_part_recognized, recognizedMoves))
            // Reset after reporting so the next run starts from zero.
            recognizedMoves = 0
        }

        // Unlike the neighbouring phases, this call is not guarded. A failure here ends postSync
        // before the later phases and before the counter resets below.
        val ready = finalizePending(context, db, everything, onProgress)
        if (ready > 0) parts.add(readyMessage(context, ready))
        // heavySkipped is reported here but never reset by this method. Once any heavy item was
        // skipped, powerRetryMin goes from its initial 15 to 30 and is not lowered here.
        if (heavySkipped > 0) {
            parts.add(tr(context, R.string.eng_part_heavy, heavySkipped))
            powerPause = true
            powerRetryMin = 30
        }

        lapMark(tr(context, R.string.eng_lap_reduced_removals))
        val removed = try { detectRemoteDeletions(context, db, everything, onProgress) }
        catch (e: CancellationException) { throw e } catch (_: Exception) { 0 }
        lapMark(tr(context, R.string.eng_lap_remote_del))

        onProgress(tr(context, R.string.eng_prog_publish))
        try { RulesSync.publishShares(context) } catch (e: CancellationException) { throw e } catch (_: Exception) {}
        // Reception must never take down the end of the sync.
        onProgress(tr(context, R.string.eng_prog_receive_check))
        val received = try { RulesSync.receive(context, db, onProgress) } catch (e: CancellationException) { throw e } catch (_: Exception) { 0 }
        if (received > 0) parts.add(tr(context, R.string.eng_part_received, received))
        lapMark(tr(context, R.string.eng_lap_receive))
        val retired = try { RulesSync.applyAutoWithdrawals(context) } catch (e: CancellationException) { throw e } catch (_: Exception) { 0 }
        lapMark(tr(context, R.string.eng_lap_withdrawals))
        if (retired > 0) parts.add(tr(context, R.string.eng_part_retired, retired))
        // Reset at each postSync so the count does not carry over to the next run.
        val autoRemoved = autoRemovedRemote
        autoRemovedRemote = 0
        if (autoRemoved > 0) parts.add(tr(context, R.string.eng_part_autoremoved, autoRemoved))
        if (removed > 0) parts.add(tr(context, R.string.eng_part_remote_deleted, removed))

        lapMark(tr(context, R.string.eng_lap_end))
        RunLog.tag(context, tr(context, R.string.eng_tag_phases), times.joinToString(" · "))
        // getAndSet(0) reads and clears in one step, so an increment from another thread lands
        // either in this report or in the next one.
        val reused = thumbReused.getAndSet(0); val fresh = thumbFresh.getAndSet(0)
        // The thumbnail line is only logged when at least one thumbnail was handled.
        if (reused + fresh > 0) RunLog.tag(context, tr(context, R.string.eng_tag_vignettes), tr(context, R.string.eng_log_thumbs_put, reused, fresh))
        if (parts.isNotEmpty()) RunLog.tag(context, tr(context, R.string.eng_tag_bilan), parts.joinToString(" | "))
        // Keep the phase timings for display.
        try {
            // The same timings are stored one per line, while the log joins them with " · ". A
            // storage failure is ignored.
            context.getSharedPreferences("photosynthesis_settings", Context.MODE_PRIVATE)
                .edit().putString("lastTimings", times.joinToString("\n")).apply()
        } catch (_: Exception) {}
        // The result is empty when no phase had anything to report.
        return parts.joinToString("\n")
    }

}
