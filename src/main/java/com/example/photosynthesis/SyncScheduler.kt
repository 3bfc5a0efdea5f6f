/*
 * Schedules every SyncWorker run through WorkManager, with each kind of run under its own unique
 * work name so that a new request either keeps or replaces the pending one of the same kind. Most
 * requests share network and charging constraints built from AppSettings by baseConstraints. Most
 * also carry a boolean input flag that names their path. update is the hub: it registers the
 * hourly periodic work and the media-change trigger when automatic sync is on, and cancels them
 * when it is off. interrupt, pause and resume change the stored pause and chain state, then call
 * back into update or scheduleDelayed.
 */
package com.example.photosynthesis

import android.content.Context
import android.provider.MediaStore
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.util.concurrent.TimeUnit

object SyncScheduler {
    /**
     * Unique work names; interrupt cancels all nine of them.
     */
    const val MANUAL = "photosynthesis_manual"
    const val DELAYED = "photosynthesis_delayed"
    const val TRIGGER = "photosynthesis_trigger"
    const val PERIODIC = "photosynthesis_periodic"
    const val AFTER_ACTION = "photosynthesis_after_action"
    const val CONTINUE = "photosynthesis_continue"
    const val NAS_RETRY_A = "photosynthesis_nas_retry_a"
    const val NAS_RETRY_B = "photosynthesis_nas_retry_b"
    const val NET_CHANGE = "photosynthesis_net_change"
    /**
     * Keys for boolean flags in a request's input data; requests from scheduleDelayed, requestSoon
     * and the periodic work carry no flag.
     */
    const val KEY_MANUAL = "manual"
    const val KEY_TRIGGER = "trigger"
    const val KEY_CONTINUE = "continue"
    const val KEY_NET = "net"
    const val KEY_MESSAGE = "message"

    fun onNetworkChanged(context: Context) {
        // Requires only a connection and skips baseConstraints, so the charging and unmetered
        // settings do not apply here; KEEP means further network changes while one request is
        // pending do not restart its 15-second delay.
        val request = OneTimeWorkRequestBuilder<SyncWorker>()
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            )
            .setInputData(workDataOf(KEY_NET to true))
            .setInitialDelay(15, TimeUnit.SECONDS)
            .build()
        WorkManager.getInstance(context).enqueueUniqueWork(
            NET_CHANGE,
            ExistingWorkPolicy.KEEP,
            request
        )
    }

    fun continueSoon(context: Context) {
        val request = OneTimeWorkRequestBuilder<SyncWorker>()
            .setConstraints(baseConstraints(AppSettings(context)).build())
            .setInputData(workDataOf(KEY_CONTINUE to true))
            .setInitialDelay(10, TimeUnit.SECONDS)
            .build()
        WorkManager.getInstance(context).enqueueUniqueWork(
            CONTINUE,
            ExistingWorkPolicy.REPLACE,
            request
        )
    }

    fun retryLater(context: Context, attempt: Int) {
        val request = OneTimeWorkRequestBuilder<SyncWorker>()
            .setConstraints(baseConstraints(AppSettings(context)).build())
            .setInputData(workDataOf(KEY_CONTINUE to true))
            .setInitialDelay(retryDelayMinutes(context), TimeUnit.MINUTES)
            .build()
        // The name alternates with the attempt's parity, so attempt 3 goes to NAS_RETRY_B and
        // attempt 4 to NAS_RETRY_A, and REPLACE replaces the request from two attempts back rather
        // than the one enqueued for the previous attempt.
        WorkManager.getInstance(context).enqueueUniqueWork(
            if (attempt % 2 == 0) NAS_RETRY_A else NAS_RETRY_B,
            ExistingWorkPolicy.REPLACE,
            request
        )
    }

    // The longer the NAS has been down, the longer the wait before retrying.
    fun retryDelayMinutes(context: Context): Long {
        val downMs = NasLink.downMs(AppSettings(context))
        // For example, 3 minutes down gives a 1-minute wait, 30 minutes gives 10, and two hours
        // gives 30.
        return when {
            downMs < 5 * 60_000L -> 1L
            downMs < 60 * 60_000L -> 10L
            else -> 30L
        }
    }

    fun startManual(context: Context) {
        // Has no constraints; if the expedited quota is used up it runs as ordinary work, and KEEP
        // ignores a second start while one is pending or running.
        val request = OneTimeWorkRequestBuilder<SyncWorker>()
            .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
            .setInputData(workDataOf(KEY_MANUAL to true))
            .build()
        WorkManager.getInstance(context).enqueueUniqueWork(
            MANUAL,
            ExistingWorkPolicy.KEEP,
            request
        )
    }

    fun scheduleDelayed(context: Context, minutes: Int) {
        val request = OneTimeWorkRequestBuilder<SyncWorker>()
            .setConstraints(baseConstraints(AppSettings(context)).build())
            .setInitialDelay(maxOf(1, minutes).toLong(), TimeUnit.MINUTES)
            .build()
        WorkManager.getInstance(context).enqueueUniqueWork(
            DELAYED,
            ExistingWorkPolicy.REPLACE,
            request
        )
    }

    fun requestSoon(context: Context) {
        val settings = AppSettings(context)
        if (!settings.autoSync) return
        // REPLACE restarts the 60-second delay on each call, so calls at 0 s and 40 s give a
        // single run at about 100 s.
        val request = OneTimeWorkRequestBuilder<SyncWorker>()
            .setConstraints(baseConstraints(settings).build())
            .setInitialDelay(60, TimeUnit.SECONDS)
            .build()
        WorkManager.getInstance(context).enqueueUniqueWork(
            AFTER_ACTION,
            ExistingWorkPolicy.REPLACE,
            request
        )
    }

    fun interrupt(context: Context) {
        val work = WorkManager.getInstance(context)
        AppSettings(context).interruptedAt = System.currentTimeMillis()
        work.cancelUniqueWork(MANUAL)
        work.cancelUniqueWork(DELAYED)
        work.cancelUniqueWork(TRIGGER)
        work.cancelUniqueWork(PERIODIC)
        work.cancelUniqueWork(AFTER_ACTION)
        work.cancelUniqueWork(CONTINUE)
        work.cancelUniqueWork(NAS_RETRY_A)
        work.cancelUniqueWork(NAS_RETRY_B)
        work.cancelUniqueWork(NET_CHANGE)
        AppSettings(context).chainCount = 0
        NasLink.clearDown(AppSettings(context))
        Notifier.clearWaiting(context)
        // update re-enqueues the periodic work and the media trigger when automatic sync is on, so
        // interrupt stops current and pending runs without turning automatic sync off.
        update(context)
        WidgetState.refresh(context, true)
    }

    fun pause(context: Context, minutes: Int) {
        val settings = AppSettings(context)
        // Int minutes times a Long gives a Long, so a 30-minute pause stores now plus 1,800,000 ms
        // without Int overflow.
        settings.pausedUntil = System.currentTimeMillis() + minutes * 60_000L
        interrupt(context)
        // Must come after interrupt, which cancels DELAYED; the delayed run then falls due as the
        // pause ends.
        if (settings.autoSync) scheduleDelayed(context, minutes)
        WidgetState.refresh(context, true)
    }

    fun resume(context: Context) {
        val settings = AppSettings(context)
        settings.pausedUntil = 0L
        if (settings.autoSync) scheduleDelayed(context, 1)
        WidgetState.refresh(context, true)
    }

    private fun baseConstraints(settings: AppSettings): Constraints.Builder {
        // Only a netLevel of 1 with tethering disallowed restricts work to unmetered networks;
        // every other combination accepts any connection.
        val networkType = if (settings.netLevel == 1 && !settings.allowTethering) {
            NetworkType.UNMETERED
        } else {
            NetworkType.CONNECTED
        }
        return Constraints.Builder()
            .setRequiredNetworkType(networkType)
            .setRequiresCharging(settings.requireCharging)
    }

    fun update(context: Context, replaceTrigger: Boolean = true) {
        val work = WorkManager.getInstance(context)
        val settings = AppSettings(context)
        NasLink.registerWatch(context)

        // Only these four names are cancelled; manual, continue, retry and network-change work
        // already queued stays.
        if (!settings.autoSync) {
            work.cancelUniqueWork(PERIODIC)
            work.cancelUniqueWork(TRIGGER)
            work.cancelUniqueWork(DELAYED)
            work.cancelUniqueWork(AFTER_ACTION)
            return
        }

        val periodic = PeriodicWorkRequestBuilder<SyncWorker>(1, TimeUnit.HOURS)
            .setConstraints(baseConstraints(settings).build())
            .build()

        // UPDATE applies new constraints to the existing periodic work instead of replacing it, so
        // changing settings does not restart the hourly schedule.
        work.enqueueUniquePeriodicWork(
            PERIODIC,
            ExistingPeriodicWorkPolicy.UPDATE,
            periodic
        )
        scheduleTrigger(context, replaceTrigger)
    }

    fun scheduleTrigger(context: Context, replace: Boolean) {
        val settings = AppSettings(context)
        val constraints = baseConstraints(settings)
            .addContentUriTrigger(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true)
            .addContentUriTrigger(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true)
            .setTriggerContentUpdateDelay(30, TimeUnit.SECONDS)
            .setTriggerContentMaxDelay(5, TimeUnit.MINUTES)
            .build()

        val trigger = OneTimeWorkRequestBuilder<SyncWorker>()
            .setConstraints(constraints)
            .setInputData(workDataOf(KEY_TRIGGER to true))
            .build()
        WorkManager.getInstance(context).enqueueUniqueWork(
            TRIGGER,
            if (replace) ExistingWorkPolicy.REPLACE else ExistingWorkPolicy.KEEP,
            trigger
        )
    }
}
