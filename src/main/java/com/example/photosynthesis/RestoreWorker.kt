/*
 * Runs as a foreground WorkManager worker and works through RestoreEngine's job queue one job at a
 * time, showing progress in a notification. Before the first job, and after a failure while the
 * NAS or battery is not ready, waitReady polls for up to three hours; on timeout the queue is
 * cleared and the run ends early. Each job is peeked, dispatched by its "k" kind, and removed only
 * on success or after its attempt count reaches three. A result notification follows, and a
 * cancellation by the app clears the queue before rethrowing.
 */
package com.example.photosynthesis

import android.content.Context
import android.content.pm.ServiceInfo
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import kotlinx.coroutines.delay
import java.util.concurrent.CancellationException

class RestoreWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    override suspend fun getForegroundInfo(): ForegroundInfo =
        info(AppLocale.str(applicationContext, R.string.restore_starting), 0, 0)

    private fun info(text: String, done: Int, total: Int): ForegroundInfo {
        // The notification's cancel action cancels this work by its id.
        val cancel = WorkManager.getInstance(applicationContext).createCancelPendingIntent(id)
        return ForegroundInfo(Notifier.ID_RESTORE, Notifier.restoreNotification(applicationContext, text, done, total, cancel),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
    }

    /** Wartet, bis das NAS-Ziel erreichbar ist UND der Ladestand reicht; false nach drei Stunden. */
    private suspend fun waitReady(doneSoFar: Int): Boolean {
        // Ensures the wait and resume log entries are written at most once per call.
        var waited = false
        val start = System.currentTimeMillis()
        while (true) {
            val lowBat = RestoreEngine.batteryLow(applicationContext)
            if (lowBat == null && NasLink.resolve(applicationContext)) {
                if (waited) AppSettings(applicationContext).addRunLog(AppLocale.str(applicationContext, R.string.restore_log_resume))
                return true
            }
            // 3 × 60 × 60 × 1000 = 10,800,000 ms, measured from the call start and checked only
            // after a failed readiness check.
            if (System.currentTimeMillis() - start > 3 * 60 * 60 * 1000L) return false
            // lowBat being null here means the battery is fine but the NAS did not resolve, so the
            // plain waiting text is chosen.
            val msg = AppLocale.str(applicationContext, if (lowBat == null) R.string.restore_waiting else R.string.restore_waiting_bat, RestoreEngine.remaining(applicationContext))
            RestoreEngine.setState(applicationContext, msg)
            // Notification failures are swallowed so the wait goes on regardless.
            try { setForeground(info(msg, doneSoFar, doneSoFar + RestoreEngine.remaining(applicationContext))) } catch (_: Exception) {}
            if (!waited) {
                waited = true
                AppSettings(applicationContext).addRunLog(AppLocale.str(applicationContext, R.string.restore_log_wait, RestoreEngine.remaining(applicationContext)))
            }
            delay(15_000)
        }
    }

    override suspend fun doWork(): Result {
        val ctx = applicationContext
        var done = 0
        val problems = mutableListOf<String>()
        var aborted: String? = null

        // Set once any non-"dl" job runs; it switches the final summary and triggers the trash
        // follow-up.
        var others = false
        try {
        try { setForeground(info(AppLocale.str(ctx, R.string.restore_starting), 0, 0)) } catch (_: Exception) {}
        // If the target is not ready within three hours, the queue is dropped and the loop never
        // starts.
        if (!waitReady(0)) {
            RestoreEngine.clear(ctx)
            aborted = AppLocale.str(ctx, R.string.restore_nonas)
        }
        while (aborted == null) {
            // nicht parallel zu einem laufenden Sync
            while (SyncEngine.running.value) delay(5000)
            while (RestoreEngine.tooHot(ctx)) {
                val msg = AppLocale.str(ctx, R.string.restore_hot)
                RestoreEngine.setState(ctx, msg)
                try { setForeground(info(msg, done, done + RestoreEngine.remaining(ctx))) } catch (_: Exception) {}
                delay(60_000)
            }
            // peekRaw leaves the job queued, so a failed job is seen again on the next pass; null
            // means the queue is empty.
            val job = RestoreEngine.peekRaw(ctx) ?: break
            val kind = job.optString("k", "dl")
            val name = job.getString("n")
            if (kind != "dl") others = true
            // Example: 4 done, 1 problem and 5 remaining give a total of 10, and the text shows
            // item 6 of 10.
            val total = done + problems.size + RestoreEngine.remaining(ctx)

            // Zustandszeile und Benachrichtigung mit Fortschritt und Dateinamen
            val text = AppLocale.str(ctx,
                when (kind) {
                    "orig" -> R.string.job_notif_orig
                    "local" -> R.string.job_notif_local
                    "delred" -> R.string.job_notif_delred
                    "tr_restore" -> R.string.job_notif_trrestore
                    "tr_del" -> R.string.job_notif_trdel
                    else -> R.string.restore_notif
                }, done + problems.size + 1, total, name)
            RestoreEngine.setState(ctx, text)
            try { setForeground(info(text, done + problems.size, total)) } catch (_: Exception) {}
            // Trash kinds pass the "l" and "s" fields, "dl" picks the reduced download when "r" is
            // true, and any other kind passes the long "i".
            val err = when (kind) {
                "tr_restore", "tr_del" -> RestoreEngine.runTrashJob(ctx, kind, job.getString("l"), job.getString("s"), name)
                "dl" -> if (job.optBoolean("r")) SyncEngine.downloadReducedFromNas(ctx, job.getString("l"), name)
                    else SyncEngine.downloadFromNas(ctx, job.getString("l"), name, null)
                else -> RestoreEngine.runJob(ctx, kind, job.getLong("i"))
            }
            if (err != null) {
                // Fehler: bei erreichbarem NAS und genug Akku erneut versuchen, sonst warten
                val reachable = NasLink.resolve(ctx) && RestoreEngine.batteryLow(ctx) == null
                if (reachable) {
                    // Counts failures only while the target is reachable; at three the job is
                    // dropped, otherwise it is retried after two seconds.
                    val attempts = RestoreEngine.bumpFirst(ctx)
                    if (attempts >= 3) {
                        // Dauerfehler: Auftrag verwerfen und als Fehler merken
                        RestoreEngine.removeFirst(ctx)
                        problems.add("$name : $err")
                    } else delay(2000)
                } else {
                    // Failures while unreachable do not raise the attempt count; the worker waits
                    // again instead.
                    if (!waitReady(done + problems.size)) {
                        RestoreEngine.clear(ctx)
                        aborted = AppLocale.str(ctx, R.string.restore_nonas)
                    }
                }
            } else { RestoreEngine.removeFirst(ctx); done++ }
        }

        // An empty state clears the status line before the summary.
        RestoreEngine.setState(ctx, "")

        // Nach anderen Jobs als Downloads verbliebene Papierkorb-Aufträge bald abarbeiten
        if (others && SentDb(ctx).trashQueueCount() > 0) SyncScheduler.requestSoon(ctx)

        // Holds the error count plus at most the first two "name : error" entries.
        val tail = if (problems.isEmpty()) "" else AppLocale.str(ctx, R.string.restore_errors, problems.size, problems.take(2).joinToString("; "))
        if (others) {
            // Bei anderen Jobs als Downloads nur die Anzahl erledigter Jobs melden
            Notifier.showResult(ctx, AppLocale.str(ctx, R.string.job_done, done) + tail)
            return Result.success()
        }
        // An aborted run reports only the partial count, without the error tail.
        val out = if (aborted != null) "$aborted " + AppLocale.str(ctx, R.string.restore_partial, done)
            else AppLocale.str(ctx, R.string.restore_done, done) + tail
        Notifier.showResult(ctx, out)
        return Result.success()
        } catch (ce: CancellationException) {
            RestoreEngine.setState(ctx, "")
            // Only an app-initiated cancel clears the queue; other stop reasons keep it for a
            // later run.
            if (stopReason == WorkInfo.STOP_REASON_CANCELLED_BY_APP) {
                // Vom Nutzer abgebrochen: Warteschlange leeren und Stand melden
                val rest = RestoreEngine.remaining(ctx)
                RestoreEngine.clear(ctx)
                Notifier.showResult(ctx, AppLocale.str(ctx, R.string.restore_stopped, done, rest))
            }
            // Rethrowing keeps the coroutine's cancellation intact.
            throw ce
        }
    }
}
