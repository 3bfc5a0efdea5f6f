package com.example.photosynthesis

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.util.Calendar
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Chaque matin : si aujourd'hui est un jour « mémoire » et que la notification
 * n'a pas encore été envoyée pour ce jour, on notifie les souvenirs.
 */
class MemoriesWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val ctx = applicationContext
        val cfg = AppSettings(ctx)
        if (cfg.memoriesPerMonth <= 0) return Result.success()
        return try {
            // The media query runs on the IO dispatcher, off the worker's default context.
            val byDay = withContext(Dispatchers.IO) { MemoriesEngine.byDay(MemoriesEngine.load(ctx)) }
            if (!MemoriesEngine.isMemoryToday(ctx, byDay)) return Result.success()
            // Periodic runs can happen more than once a day, so this check ensures at most one
            // notification per day.
            if (cfg.memoriesNotified == MemoriesEngine.todayStamp()) return Result.success()
            val now = Calendar.getInstance()
            val groups = MemoriesEngine.forDay(byDay, now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH))
            // With no groups the stamp is left unset, so a later run that day can still notify.
            if (groups.isNotEmpty()) {
                // The stamp is written before the notification. If showing it throws, the day
                // stays marked and is not retried.
                cfg.memoriesNotified = MemoriesEngine.todayStamp()
                Notifier.showMemories(ctx, MemoriesEngine.summary(ctx, groups))
            }
            Result.success()
        } catch (e: CancellationException) {
            // Cancellation is rethrown, including NasLostException, so WorkManager sees a stop
            // rather than a success.
            throw e
        } catch (_: Exception) {
            Result.success()   // lecture impossible : on réessaiera au prochain passage
        }
    }
}
