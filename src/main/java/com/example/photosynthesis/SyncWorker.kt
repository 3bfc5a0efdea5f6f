/*
 * Runs one photo sync pass as a WorkManager coroutine job and records what happened. Input flags
 * pick the run kind. Automatic runs can be dropped early when auto sync is off or the network
 * matches a recorded failure signature, and any run stops if media permission is missing.
 * Otherwise the worker promotes itself to a foreground data-sync job and calls SyncEngine.syncNow.
 * It then reads SyncEngine's shared fields and the returned summary to update logs, notifications,
 * AppSettings counters and follow-up schedules. Every exit, including cancellation, passes through
 * the finally block, which re-arms the trigger and the network watch.
 */
package com.example.photosynthesis

import android.content.Context
import android.content.pm.ServiceInfo
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException

class SyncWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    /**
     * Day.month and hours:minutes, so lastAutoSync reads like "05.03 14:30 : <summary>".
     */
    private val DATE_PATTERN = "dd.MM HH:mm"

    /**
     * Builds the same notification as the promotion inside doWork, so both use
     * Notifier.ID_PROGRESS.
     */
    override suspend fun getForegroundInfo(): ForegroundInfo =
        foregroundInfo(AppLocale.str(applicationContext, R.string.eng_syncing))

    private fun foregroundInfo(text: String): ForegroundInfo =
        ForegroundInfo(
            Notifier.ID_PROGRESS, Notifier.progressNotification(applicationContext, text),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
        )

    override suspend fun doWork(): Result {
        val context = applicationContext

        val fromTrigger = inputData.getBoolean(SyncScheduler.KEY_TRIGGER, false)
        val manual = inputData.getBoolean(SyncScheduler.KEY_MANUAL, false)
        // A network-triggered run also counts as continued, so it bypasses the autoSync check
        // below just like a continuation.
        val continued = inputData.getBoolean(SyncScheduler.KEY_CONTINUE, false) ||
                inputData.getBoolean(SyncScheduler.KEY_NET, false)
        // shown in the interruption log; stays "?" until the run has really started
        var kindLabel = "?"

        try {
            val settings = AppSettings(context)
            val viaNet = inputData.getBoolean(SyncScheduler.KEY_NET, false)
            // Order matters: viaNet must come before continued because continued is also true for
            // network runs. A net run is labelled eng_kind_net, not eng_kind_continue.
            val kindRes: Int = when {
                manual -> R.string.eng_kind_manual
                viaNet -> R.string.eng_kind_net
                continued -> R.string.eng_kind_continue
                fromTrigger -> R.string.eng_kind_photo
                else -> R.string.eng_kind_periodic
            }
            val kind: String = AppLocale.str(context, kindRes)

            // Only trigger and periodic starts are dropped. The early return still runs finally,
            // which skips scheduleTrigger because autoSync is false.
            if (!manual && !continued && !settings.autoSync) {
                settings.addRunLog(AppLocale.str(context, R.string.eng_log_w_ignored, kind))
                return Result.success()
            }

            // A manual run forgets the recorded failure, so later automatic runs are no longer
            // blocked by the check below.
            if (manual) {
                settings.netFailSig = ""
                settings.netFailCount = 0
            }

            // netFailSig is set only after repeated failures (see the retry limits further down).
            // Automatic runs on that same network signature end here until the signature changes
            // or a manual run clears it.
            if (!manual && settings.netFailSig.isNotEmpty()) {
                val sig = NasLink.currentSignature(context)
                if (settings.netFailSig == sig) {
                    settings.addRunLog(AppLocale.str(context, R.string.eng_log_w_failhere, kind))
                    // re-arm the watch & quit
                    return Result.success()
                }
            }

            // Set only after the gates, so a cancellation during them logs "?" as the kind.
            kindLabel = kind
            val started = System.currentTimeMillis()
            settings.addRunLog(
                AppLocale.str(
                    context, R.string.eng_log_w_start, kind,
                    RunLog.snapshot(context)
                )
            )

            if (!SyncEngine.hasMediaPermission(context)) {
                val msg = AppLocale.str(context, R.string.eng_perm_text)
                if (!manual) Notifier.showResult(context, msg)
                settings.addRunLog(AppLocale.str(context, R.string.eng_log_w_noperm, kind))
                // Manual runs get no notification here; the message is returned in the output data
                // instead.
                return Result.success(workDataOf(SyncScheduler.KEY_MESSAGE to msg))
            }

            // If promotion to foreground fails, the sync still runs without it; a stop does not.
            try {
                setForeground(
                    foregroundInfo(AppLocale.str(context, R.string.eng_syncing))
                )
            } catch (e: Exception) { if (e is CancellationException) throw e }

            // Example: autoDelayMinutes = 5 gives 300 seconds; manual runs never wait.
            val delaySeconds = if (manual) 0L else settings.autoDelayMinutes * 60L

            // Each progress message goes to three places: the notification, SyncEngine.progress,
            // and WorkManager's progress data under KEY_MESSAGE.
            var summary = SyncEngine.syncNow(
                context,
                delaySeconds = delaySeconds,
                autoRun = !manual
            ) { msg ->
                Notifier.showProgress(context, msg, SyncEngine.receiving)
                SyncEngine.progress.value = msg
                setProgressAsync(workDataOf(SyncScheduler.KEY_MESSAGE to msg))
            }

            // Only the summary's first line is published and logged, cut to 120 characters here
            // and 160 in the postponed warning.
            SyncEngine.lastResult.value = summary.lineSequence().first()
            settings.addRunLog(
                AppLocale.str(
                    context, R.string.eng_log_w_end, kind,
                    RunLog.fmtDuration(System.currentTimeMillis() - started),
                    summary.lineSequence().first().take(120)
                )
            )

            if (SyncEngine.isPostponedOrPaused(context, summary)) {
                val reason = summary.lineSequence().first().take(160)
                RunLog.warn(
                    context, AppLocale.str(context, R.string.eng_tag_postponed),
                    reason + " · " + RunLog.snapshot(context)
                )
            }

            if (!manual) {
                val stamp = SimpleDateFormat(DATE_PATTERN, Locale.getDefault()).format(Date())
                settings.lastAutoSync = "$stamp : $summary"
            }

            val quiet = SyncEngine.isQuiet(context, summary)
            if (!quiet) Notifier.showResult(context, summary)

            // Log upload runs only when the NAS is not waiting. Its errors are swallowed so they
            // cannot change the result, but cancellation is rethrown so the outer handler logs the
            // interruption.
            if (!NasLink.isWaiting(context, summary)) {
                try {
                    RunLog.uploadToNas(context)
                } catch (c: CancellationException) {
                    throw c
                } catch (e: Exception) {}
            }

            if (!NasLink.isWaiting(context, summary)) {
                try {
                    PendingActions.notify(context)
                } catch (c: CancellationException) {
                    throw c
                } catch (e: Exception) {}
            }

            // The NAS is unreachable: each such run raises waitCount and netFailCount before
            // deciding between a retry and giving up on this network.
            if (NasLink.isWaiting(context, summary)) {
                settings.nasWaiting = true
                settings.waitCount = settings.waitCount + 1
                NasLink.markDown(settings)
                RunLog.warn(
                    context, "NAS",
                    AppLocale.str(
                        context, R.string.eng_log_w_down,
                        settings.waitCount, RunLog.snapshot(context),
                        SyncScheduler.retryDelayMinutes(context)
                    )
                )
                // Rewrites the summary into NAS status text and restamps lastAutoSync only when
                // that text differs.
                fun compose(src: String): String {
                    val s = NasLink.statusText(settings, src, context = context)
                    if (s != src) {
                        val st = SimpleDateFormat(DATE_PATTERN, Locale.getDefault()).format(Date())
                        settings.lastAutoSync = "$st : $s"
                    }
                    return s
                }
                summary = compose(summary)
                Notifier.showWaiting(context, summary)
                settings.netFailCount = settings.netFailCount + 1
                // Retries while failures are at most 3 and waits at most 40. On the 4th failure
                // the network signature is stored instead, so the gate above blocks automatic runs
                // there.
                if (settings.netFailCount <= 3 && settings.waitCount <= 40) {
                    SyncScheduler.retryLater(context, settings.waitCount)
                } else {
                    settings.netFailSig = NasLink.currentSignature(context)
                }

                try {
                    // Thumbnails are still prepared while the NAS is down; failures are ignored.
                    SyncEngine.pregenerateThumbs(context) { msg ->
                        Notifier.showProgress(context, msg)
                    }
                } catch (c: CancellationException) {
                    throw c
                } catch (e: Exception) {}
            } else if (settings.nasWaiting && !SyncEngine.isPostponedOrPaused(context, summary)) {
                // A postponed or paused run leaves the waiting state untouched; only a finished
                // run clears it.
                NasLink.clearDown(settings)
                settings.netFailSig = ""
                settings.netFailCount = 0
                Notifier.clearWaiting(context)
            }

            // Items deferred during a delayed automatic run get another run after the same delay.
            if (delaySeconds > 0 && SyncEngine.lastDeferred > 0) {
                SyncScheduler.scheduleDelayed(context, settings.autoDelayMinutes)
            }

            if (SyncEngine.powerPause) {
                SyncScheduler.scheduleDelayed(context, SyncEngine.powerRetryMin)
            }

            // Chains up to 30 consecutive continuation runs while work remains and progress was
            // made. Any run that does not chain resets the counter.
            if (SyncEngine.moreWork && SyncEngine.workDone > 0 && settings.chainCount < 30) {
                settings.chainCount = settings.chainCount + 1
                SyncScheduler.continueSoon(context)
            } else {
                settings.chainCount = 0
            }

            return Result.success(workDataOf(SyncScheduler.KEY_MESSAGE to summary))
        } catch (c: CancellationException) {
            // Re-reads settings here, since the try block's instance is out of scope.
            val s = AppSettings(context)
            val noNet = !NasLink.networkUsable(context)
            // A cancellation within 15 seconds of interruptedAt counts as a user stop. For
            // example, interruptedAt set 10 s ago gives eng_why_user.
            val userStop = System.currentTimeMillis() - s.interruptedAt <= 15_000
            val why: Int = when {
                userStop -> R.string.eng_why_user
                noNet -> R.string.eng_why_net
                else -> R.string.eng_why_android
            }
            s.addRunLog(
                AppLocale.str(
                    context, R.string.eng_log_w_interrupted,
                    kindLabel, AppLocale.str(context, why),
                    RunLog.snapshot(context)
                )
            )
            if (!userStop && noNet) {
                // network gone (not the user, not android) -> treat as waiting for NAS
                val base = AppLocale.str(
                    context,
                    if (s.wifiOnly) R.string.eng_waiting_nonet_wifi else R.string.eng_waiting_nonet
                )
                s.nasWaiting = true
                NasLink.markDown(s)
                val stamp = SimpleDateFormat(DATE_PATTERN, Locale.getDefault()).format(Date())
                s.lastAutoSync = "$stamp : $base"
                val shown = NasLink.statusText(s, base, context = context)
                Notifier.showWaiting(context, shown)
            }
            // Rethrown so WorkManager sees the cancellation instead of a success.
            throw c
        } finally {
            // Runs on every exit, including the early returns and cancellation.
            Notifier.clearProgress(context)
            // re-plan the trigger
            if (AppSettings(context).autoSync) {
                SyncScheduler.scheduleTrigger(context, fromTrigger)
            }
            // Registered regardless of autoSync, unlike the trigger above.
            NasLink.registerWatch(context)
        }
    }
}
