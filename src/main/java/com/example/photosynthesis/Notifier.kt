package com.example.photosynthesis

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat

/**
 * Les notifications de l'appli : progression et résultat de la synchro (variantes discrètes
 * pendant le mode calme), attente du NAS, restauration, souvenirs du jour et « à faire ».
 * Le widget suit les mêmes textes : progression en cours (widgetLive) et attente (waitNotifText).
 */
object Notifier {
    // 1 = synchro (l'id du ForegroundInfo de SyncWorker), 5 = restauration (RestoreWorker).
    internal const val ID_PROGRESS = 1
    private const val ID_RESULT = 2
    private const val ID_WAITING = 3
    internal const val ID_RESTORE = 5
    private const val ID_MEMORIES = 6
    private const val ID_TODO = 7

    private const val PREFS = "photosynthesis_settings"

    private fun nm(ctx: Context) = ctx.getSystemService(NotificationManager::class.java)

    /** Canal de progression ou de résultat ; pendant le mode calme, sa variante silencieuse. */
    private fun channel(ctx: Context, result: Boolean): String {
        val quiet = AppSettings(ctx).quietActive()
        val (id, name, importance) = when {
            result && quiet -> Triple("result_quiet", R.string.ui_chan_quiet_result, NotificationManager.IMPORTANCE_LOW)
            result -> Triple("result", R.string.ui_chan_result, NotificationManager.IMPORTANCE_DEFAULT)
            quiet -> Triple("progress_quiet", R.string.ui_chan_quiet_progress, NotificationManager.IMPORTANCE_MIN)
            else -> Triple("progress", R.string.ui_chan_progress, NotificationManager.IMPORTANCE_LOW)
        }
        nm(ctx)?.createNotificationChannel(NotificationChannel(id, AppLocale.str(ctx, name), importance))
        return id
    }

    /** Ouvre l'appli ; [memories] l'ouvre sur les souvenirs (extra lu par MainActivity). */
    private fun open(ctx: Context, code: Int, memories: Boolean = false): PendingIntent {
        val intent = Intent(ctx, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        if (memories) intent.putExtra("open_memories", true)
        return PendingIntent.getActivity(ctx, code, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    private fun builder(ctx: Context, channel: String, id: Int, text: String, title: String? = null) =
        NotificationCompat.Builder(ctx, channel)
            .setSmallIcon(R.drawable.ic_tile_p)
            .setContentTitle(title ?: AppLocale.str(ctx, R.string.app_name))
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setContentIntent(open(ctx, id))

    private fun post(ctx: Context, id: Int, n: Notification) {
        // Notifications refusées (Android 13+) : rien à montrer, ce n'est pas une erreur.
        try { nm(ctx)?.notify(id, n) } catch (_: SecurityException) {}
    }

    private fun prefs(ctx: Context) =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    // ---------------------------------------------------------------- synchro

    fun progressNotification(ctx: Context, text: String, receiving: Boolean = false): Notification =
        builder(ctx, channel(ctx, false), ID_PROGRESS, text)
            .setSmallIcon(if (receiving) R.drawable.ic_tile_p else R.drawable.ic_tile_sync)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()

    /** Progression de la synchro en cours, reprise par le widget. */
    fun showProgress(ctx: Context, msg: String, receiving: Boolean = false) {
        post(ctx, ID_PROGRESS, progressNotification(ctx, msg, receiving))
        WidgetState.setLive(ctx, msg)
        WidgetState.refresh(ctx)
    }

    fun clearProgress(ctx: Context) {
        nm(ctx)?.cancel(ID_PROGRESS)
        WidgetState.setLive(ctx, null)
        WidgetState.refresh(ctx, true)
    }

    fun showResult(ctx: Context, msg: String) {
        post(ctx, ID_RESULT, builder(ctx, channel(ctx, true), ID_RESULT, msg).setAutoCancel(true).build())
    }

    /** Le NAS ne répond pas : le même texte reste affiché par le widget tant qu'on attend. */
    fun showWaiting(ctx: Context, text: String) {
        prefs(ctx).edit().putString("waitNotifText", text).apply()
        post(ctx, ID_WAITING, builder(ctx, channel(ctx, true), ID_WAITING, text)
            .setOnlyAlertOnce(true).build())
        WidgetState.refresh(ctx, true)
    }

    fun clearWaiting(ctx: Context) {
        prefs(ctx).edit().remove("waitNotifText").apply()
        nm(ctx)?.cancel(ID_WAITING)
    }

    // ----------------------------------------------------------- restauration

    fun restoreNotification(ctx: Context, text: String, done: Int, total: Int, cancel: PendingIntent): Notification =
        builder(ctx, channel(ctx, false), ID_RESTORE, text)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            // Without a total yet, the bar runs indeterminate.
            .setProgress(total, done, total == 0)
            .addAction(0, AppLocale.str(ctx, R.string.restore_stop), cancel)
            .build()

    // ------------------------------------------------- souvenirs et « à faire »

    /** Les souvenirs du jour ; un tap ouvre l'appli sur les souvenirs. */
    fun showMemories(ctx: Context, summary: String) {
        nm(ctx)?.createNotificationChannel(NotificationChannel("memories",
            AppLocale.str(ctx, R.string.mem_channel), NotificationManager.IMPORTANCE_DEFAULT))
        post(ctx, ID_MEMORIES, builder(ctx, "memories", ID_MEMORIES, summary,
            AppLocale.str(ctx, R.string.mem_notif_title))
            .setContentIntent(open(ctx, ID_MEMORIES, memories = true))
            .setAutoCancel(true).build())
    }

    fun showTodo(ctx: Context, text: String) {
        post(ctx, ID_TODO, builder(ctx, channel(ctx, true), ID_TODO, text,
            AppLocale.str(ctx, R.string.todo_title)).setAutoCancel(true).build())
    }

    fun clearTodo(ctx: Context) {
        nm(ctx)?.cancel(ID_TODO)
    }
}
