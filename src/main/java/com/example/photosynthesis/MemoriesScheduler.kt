/*
 * Schedules MemoriesWorker as a single named job that repeats every 24 hours, with its first run
 * aimed at the next 9:00; when memoriesPerMonth is zero or less, it cancels the job instead.
 */
package com.example.photosynthesis

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.util.Calendar
import java.util.concurrent.TimeUnit

/** Planifie chaque matin la vérification des souvenirs du jour (notification). */
object MemoriesScheduler {
    private const val WORK = "photosynthesis_memories"

    fun update(context: Context) {
        val wm = WorkManager.getInstance(context)
        if (AppSettings(context).memoriesPerMonth <= 0) {
            wm.cancelUniqueWork(WORK)
            return
        }
        // If 9:00 today has already passed (for example at 10:30), the target moves to 9:00
        // tomorrow, so the delay stays positive.
        val next9 = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, 9); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0)
            if (timeInMillis <= System.currentTimeMillis()) add(Calendar.DAY_OF_MONTH, 1)
        }
        val delay = next9.timeInMillis - System.currentTimeMillis()
        val req = PeriodicWorkRequest.Builder(MemoriesWorker::class.java, 24, TimeUnit.HOURS)
            .setInitialDelay(delay, TimeUnit.MILLISECONDS)
            .build()
        // The unique name keeps a single job, and UPDATE applies this request to any job already
        // enqueued under it.
        wm.enqueueUniquePeriodicWork(WORK, ExistingPeriodicWorkPolicy.UPDATE, req)
    }
}
