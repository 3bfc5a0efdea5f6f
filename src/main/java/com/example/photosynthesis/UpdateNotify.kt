package com.example.photosynthesis

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.core.app.NotificationCompat
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.time.LocalTime
import java.util.concurrent.TimeUnit

/**
 * Notifications de mise à jour (une phrase par lot).
 */
object UpdateNotify {
    const val EVERY_MIN = 20L
    private const val WORK = "photosynthesis_update_check"

    private const val CHANNEL_ID = "updates"
    private const val NOTIFICATION_ID = 1270
    const val EXTRA = "ps_update_news"

    // La phrase ne dépend que du lot : elle ne change qu'au changement de lot.
    private val TITLES = listOf(R.string.l5_notif_t1, R.string.l5_notif_t2, R.string.l5_notif_t3)
    private val TEXTS = listOf(R.string.l5_notif_x1, R.string.l5_notif_x2, R.string.l5_notif_x3)

    /** Vrai → l'annonce dans l'appli attend (voir [busy]). */
    @Volatile var viewing = false

    /** Vrai → l'annonce de nouvelle version s'affiche dans l'appli. */
    val show: MutableState<Boolean> = mutableStateOf(false)

    /** Occupé : [viewing] est vrai ou la synchro tourne. */
    fun busy(): Boolean = viewing || SyncEngine.running.value

    /**
     * Faut-il prévenir, à ces lot/heure, de [lot] ? Pas si déjà annoncé ([alreadyFor]),
     * pas entre 22h et 7h. Pur : testable sans téléphone.
     */
    fun shouldNotify(lot: String, alreadyFor: String, hour: Int): Boolean =
        lot.isNotBlank() && lot != alreadyFor && hour in 7..21

    /**
     * Faut-il montrer l'annonce dans l'appli : pas si déjà annoncé, pas si occupé.
     * Pas de plage horaire. Pur.
     */
    fun inAppDue(lot: String, alreadyFor: String, busy: Boolean): Boolean =
        lot.isNotBlank() && lot != alreadyFor && !busy

    /** La phrase du lot : on tourne sur toutes. Pur : testable sans téléphone. */
    fun phrase(lot: String, n: Int): Int = (lot.filter(Char::isDigit).toIntOrNull() ?: 0) % n

    /** Réveils périodiques, réseau requis, gérés par WorkManager. */
    fun schedule(ctx: Context) {
        val work = PeriodicWorkRequest.Builder(UpdateCheckWorker::class.java, EVERY_MIN, TimeUnit.MINUTES)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        WorkManager.getInstance(ctx)
            .enqueueUniquePeriodicWork(WORK, ExistingPeriodicWorkPolicy.UPDATE, work)
    }

    /**
     * Annonce immédiate si nouveauté et hors plage silencieuse. Le lot “déjà prévenu” ne
     * passe à jour qu’une fois la notification réellement postée.
     */
    fun notify(ctx: Context, lot: String) {
        if (!shouldNotify(lot, Labo.str(ctx, "upd_notified"), LocalTime.now().hour)) return
        val t = AppLocale.wrap(ctx)
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, t.getString(R.string.l5_notif_channel), NotificationManager.IMPORTANCE_DEFAULT)
        )
        val index = phrase(lot, TEXTS.size)
        // Le lot part en extra de l'Intent ; [fromIntent] le lit à l'ouverture.
        val open = PendingIntent.getActivity(
            ctx, NOTIFICATION_ID,
            Intent(ctx, MainActivity::class.java).putExtra(EXTRA, lot)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val n = NotificationCompat.Builder(ctx, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_tile_p)
            .setContentTitle(t.getString(TITLES[index]))
            .setContentText(t.getString(TEXTS[index]))
            .setStyle(NotificationCompat.BigTextStyle().bigText(t.getString(TEXTS[index])))
            .setContentIntent(open)
            .setAutoCancel(true)
            .build()
        try {
            nm.notify(NOTIFICATION_ID, n)
            // Le lot n’est consommé qu’une fois la notification réellement postée.
            Labo.putStr(ctx, "upd_notified", lot)
            RunLog.tag(ctx, "update", "Notification de nouvelle version : lot $lot")
        } catch (_: SecurityException) {
            RunLog.detail(ctx, "update", "Notifications refusees : pas de notification de mise a jour")
        }
    }

    /**
     * Annonce dans l'appli si nouveauté et pas occupé. On marque le lot vu dès
     * l'affichage.
     */
    fun inApp(ctx: Context, lot: String) {
        if (!inAppDue(lot, Labo.str(ctx, "upd_notified"), busy())) return
        Labo.putStr(ctx, "upd_notified", lot)
        show.value = true
        RunLog.tag(ctx, "update", "Nouvelle version montree dans l'appli : lot $lot")
    }

    /**
     * La notification a-t-elle déclenché l'ouverture ? On n'affiche l'annonce QUE dans ce
     * cas.
     */
    fun fromIntent(ctx: Context, intent: Intent?) {
        if (intent?.getStringExtra(EXTRA) == null) return
        intent.removeExtra(EXTRA) // consommé une fois
        show.value = true
        // Rien encore trouvé : on lance une vérification.
        if (AppUpdate.found.value == null) AppUpdate.check(ctx, false)
    }
}
