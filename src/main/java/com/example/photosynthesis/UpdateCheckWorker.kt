package com.example.photosynthesis

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/**
 * Vérifie périodiquement s'il existe une nouvelle version et l'annonce.
 */
class UpdateCheckWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {
    override suspend fun doWork(): Result {
        // Assistant pas encore terminé : rien à vérifier.
        if (!AppSettings(applicationContext).wizardDone) return Result.success()
        val look = runCatching { AppUpdate.lookup(applicationContext) }.getOrNull()
            ?: return Result.success()
        val lot = look.best?.first ?: return Result.success()
        AppUpdate.applyFromBackground(look)
        // La notification se tait la nuit ; le lot n'est marqué qu'une fois annoncé.
        UpdateNotify.notify(applicationContext, lot)
        return Result.success()
    }
}
