package com.example.photosynthesis

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.service.quicksettings.TileService
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.widget.RemoteViews
import android.widget.Toast
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Der Widget-Zustand und seine Anzeige. Dieses eine Objekt rechnet den
 * Zustand aus und zeichnet daraus die beiden Widget-Varianten (groß und
 * klein); beim Auffrischen wird auch die Schnelleinstellungs-Kachel
 * angestoßen.
 */
object WidgetState {

    const val ACTION_TOGGLE = "com.example.photosynthesis.WIDGET_TOGGLE"
    const val ACTION_SYNC = "com.example.photosynthesis.WIDGET_SYNC"

    /** Die standard Pausendauer in Minuten, wenn man über das Widget pausiert. */
    const val PAUSE_MINUTES = 720

    /**
     * SupervisorJob keeps one failed refresh from cancelling the scope for later ones; IO because
     * refresh reads the database.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private const val PREFS = "photosynthesis_settings"
    // Zeitpunkt des letzten Auffrischens, damit das Widget nicht in einem fort
    // neu gezeichnet wird. Beim Start auf 0 voreingestellt, damit das Zeichnen
    // ganz am Anfang nicht verpasst wird.
    @Volatile
    private var lastRefresh = 0L

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Schreibt oder löscht den Fortschritts-Text der laufenden Synchronisation. */
    fun setLive(context: Context, text: String?) {
        prefs(context).edit().apply {
            // Removing the key on null lets statusText fall back to the engine's own progress
            // text.
            if (text == null) remove("widgetLive") else putString("widgetLive", text)
        }.apply()
    }

    /**
     * The pause ends by itself once pausedUntil passes, so nothing has to clear it.
     */
    fun isPaused(context: Context): Boolean =
        AppSettings(context).pausedUntil > System.currentTimeMillis()

    /**
     * A new formatter is made on each call because SimpleDateFormat is not thread-safe, and this
     * also runs from the IO scope.
     */
    private fun clock(ms: Long): String =
        SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(ms))

    /** Ob die Synchronisierung angeschaltet und gerade nicht pausiert ist. */
    fun isActive(context: Context) = AppSettings(context).autoSync && !isPaused(context)

    /**
     * Der eine kurze Satz zum Zustand, mit der Zahl der Fehlschläge als
     * Anhang, wenn es welche gibt.
     */
    fun shortState(context: Context): String {
        val s = AppSettings(context)
        val p = prefs(context)
        // This is the count stored by the last refresh, not a fresh database read.
        val failCount = p.getInt("widgetFails", 0)
        val failSuffix = if (failCount > 0) AppLocale.str(context,
            if (failCount > 1) R.string.ui_w_fail_many else R.string.ui_w_fail_one, failCount) else ""
        // Order matters: a running sync wins over a restore, and a pause only shows while autoSync
        // is on.
        return when {
            SyncEngine.running.value -> AppLocale.str(context, R.string.ui_w_running)
            RestoreEngine.state.value.isNotEmpty() -> AppLocale.str(context, R.string.restore_widget)
            !s.autoSync -> AppLocale.str(context, R.string.ui_w_auto_off)
            isPaused(context) -> AppLocale.str(context, R.string.ui_w_pause_until, clock(s.pausedUntil))
            s.nasWaiting -> AppLocale.str(context, R.string.ui_w_nas_down, failSuffix)
            else -> AppLocale.str(context, R.string.ui_w_active, failSuffix)
        }
    }

    /** Die Statuszeile des Widgets. */
    fun statusText(context: Context): String {
        val s = AppSettings(context)
        val p = prefs(context)
        // Unlike shortState, a pause is shown here even while a sync is running.
        return when {
            isPaused(context) -> AppLocale.str(context, R.string.ui_w_paused_until, clock(s.pausedUntil))
            // Den Fortschritt zuerst aus dem Speicher nehmen, sonst aus der
            // SyncEngine; ist beides leer, steht der allgemeine Lauf-Text da.
            SyncEngine.running.value -> (p.getString("widgetLive", null)
                ?: SyncEngine.progress.value).ifBlank { AppLocale.str(context, R.string.h_running) }
            RestoreEngine.state.value.isNotEmpty() ->
                AppLocale.str(context, R.string.restore_running, RestoreEngine.state.value)
            !s.autoSync -> AppLocale.str(context, R.string.ui_w_auto_disabled)
            // Wartet die App auf die NAS, steht der gespeicherte Mitteilungstext
            // da; fehlt er, der Wartetext von NasLink.
            s.nasWaiting -> p.getString("waitNotifText", null) ?: NasLink.waiting(context)
            else -> AppLocale.str(context, R.string.ui_w_uptodate)
        }
    }

    // ----------------------------------------------------------- Schaltflächen

    /** Schaltet die automatische Synchronisierung an oder aus. */
    fun toggleAuto(context: Context) {
        val app = context.applicationContext
        val s = AppSettings(app)
        // The scheduler is updated after the flip so it sees the new value; turning on also clears
        // any pause.
        s.autoSync = !s.autoSync
        SyncScheduler.update(app)
        // Beim Wieder-Anschalten wird auch fortgesetzt.
        if (s.autoSync) SyncScheduler.resume(app)
        // force so the tap shows at once even inside the 3-second throttle.
        refresh(app, force = true)
    }

    /** Pausiert oder setzt fort, je nachdem, wie es gerade ist. */
    fun toggle(context: Context) {
        val app = context.applicationContext
        if (isPaused(app)) SyncScheduler.resume(app)
        else SyncScheduler.pause(app, PAUSE_MINUTES)
        refresh(app, force = true)
    }

    /** Startet eine Sicherung von Hand. */
    fun syncNow(context: Context) {
        val app = context.applicationContext
        // The button is also disabled while running, but a tap can still arrive before the redraw.
        if (SyncEngine.running.value) {
            Toast.makeText(app, AppLocale.str(app, R.string.ui_w_already), Toast.LENGTH_SHORT).show()
            return
        }
        SyncScheduler.startManual(app)
        refresh(app, force = true)
    }

    // -------------------------------------------------------------- Auffrischen

    /**
     * Zählt die fehlgeschlagenen Fotos und zeichnet alle angelegten Widgets
     * neu. Ist die neue Zahl nicht zu ermitteln, wird die gespeicherte
     * genommen. Ohne [force] wird höchstens alle 3 Sekunden aufgefrischt;
     * mit [force]=true wird nicht gedrosselt.
     */
    fun refresh(context: Context, force: Boolean = false) {
        val now = System.currentTimeMillis()
        // Example: a call 1200 ms after the last one returns early; one 3000 ms later goes
        // through.
        if (!force && now - lastRefresh < 3000L) return
        lastRefresh = now
        val app = context.applicationContext
        // The outer catch also covers widget manager and tile calls, so nothing escapes the
        // coroutine.
        scope.launch { try {
            val fails = try {
                SentDb(app).failureCount()
            } catch (e: Exception) {
                // If counting fails, the stored number is kept rather than shown as zero.
                prefs(app).getInt("widgetFails", 0)
            }
            // Stored so shortState can show the count without touching the database.
            prefs(app).edit().putInt("widgetFails", fails).apply()
            val mgr = AppWidgetManager.getInstance(app)
            listOf(
                PhosyWidgetSmall::class.java to false,
                PhosyWidgetLarge::class.java to true
            ).forEach { (cls, large) ->
                val ids = mgr.getAppWidgetIds(ComponentName(app, cls))
                // Skips building, including the bitmap render, when no widget of this size is
                // placed.
                if (ids.isNotEmpty()) {
                    // One RemoteViews is built per size and shared by all of its widget ids.
                    val views = build(app, large, fails)
                    ids.forEach { mgr.updateAppWidget(it, views) }
                }
            }
            // Asks the system to bind the tile so it redraws with the new state.
            TileService.requestListeningState(app, ComponentName(app, SyncTileService::class.java))
        } catch (_: Exception) {
            // Fehler beim Auffrischen werden absichtlich still geschluckt,
            // damit das Widget die App nicht zum Absturz bringt.
        } }
    }

    /** Der NAS-Zustand für die Punkte: 0 unbekannt, 1 gut, 2 schlecht. */
    fun nasState(context: Context): Int {
        val s = AppSettings(context)
        return when {
            // Waiting for the NAS overrides the stored state and shows it as bad.
            s.nasWaiting -> 2 // gerade nicht da: schlecht, bis sie wieder da ist
            else -> s.nasState
        }
    }

    /** Satz mit verfärbtem Punkt (grün gut / rot Fehler / grau nichts bekannt). */
    private fun dotted(state: Int, text: String): CharSequence {
        val color = when (state) {
            // Colours are ARGB with full opacity.
            1 -> 0xFF66BB6A.toInt()
            2 -> 0xFFEF5350.toInt()
            else -> 0xFFBDBDBD.toInt()
        }
        return SpannableStringBuilder("● $text").apply {
            // The span covers index 0 only, the dot, so the text keeps its normal colour.
            setSpan(ForegroundColorSpan(color), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    // --------------------------------------------------------------- Ansichten

    private fun broadcast(context: Context, action: String, code: Int): PendingIntent =
        PendingIntent.getBroadcast(
            context, code,
            Intent(context, WidgetActionReceiver::class.java).setAction(action),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

    /**
     * Setzt die Ansicht des einen Widgets zusammen. Beide Varianten zeigen
     * Statuszeile, Bild und die Schaltflächen und öffnen beim Antippen die
     * App. Die große zeigt zusätzlich einen Spruch, den NAS-Zustand, die
     * letzte Synchronisierung und die Zahl der Fehlschläge.
     */
    internal fun build(context: Context, large: Boolean, fails: Int): RemoteViews {
        val v = RemoteViews(context.packageName,
            if (large) R.layout.widget_large else R.layout.widget_small)

        val paused = isPaused(context)
        val running = SyncEngine.running.value
        val nas = nasState(context)

        // Die Statuszeile; in der kleinen Ansicht mit farbigem Punkt.
        val s = statusText(context)
            // The large view shows the NAS dot on its own line, so its status line stays plain.
            v.setTextViewText(R.id.w_status, if (large) s else dotted(nas, s))

        // Das Bild bekommt genau den Zustand, den das Widget gerade zeigt.
        val autoOn = AppSettings(context).autoSync
        // The image, chip and quip all use this one mood, so they always agree.
        val mood = PhosysImage.moodFor(context, running, paused, fails, nas, autoOn)
        v.setImageViewBitmap(R.id.w_phosys,
            PhosysImage.render(mood, if (large) 240 else 180))
        // Der Hintergrund der Statuszeile richtet sich nach der Stimmung.
        val chip = when (mood) {
            PhosysMood.WORKING -> R.drawable.widget_chip_run
            PhosysMood.ERROR -> R.drawable.widget_chip_err
            PhosysMood.PAUSED, PhosysMood.IMPATIENT -> R.drawable.widget_chip_warn
            PhosysMood.HAPPY -> R.drawable.widget_chip_ok
            PhosysMood.SLEEPING -> R.drawable.widget_chip_idle
        }
        // RemoteViews calls the view method by name inside the host.
        v.setInt(R.id.w_status, "setBackgroundResource", chip)
        if (large) v.setTextViewText(R.id.w_quip,
            PhosysImage.quip(context, mood))

        // Schaltflächen.
        v.setTextViewText(R.id.w_pause, AppLocale.str(context,
            if (paused) R.string.ui_w_resume else R.string.ui_w_pause))
        v.setTextViewText(R.id.w_sync, AppLocale.str(context,
            if (running) R.string.ui_w_sync_busy else R.string.ui_w_sync))
        v.setBoolean(R.id.w_sync, "setEnabled", !running)
        // Request codes 1, 2 and 3 keep the three PendingIntents of this widget apart.
        v.setOnClickPendingIntent(R.id.w_pause,
            broadcast(context, ACTION_TOGGLE, 1))
        v.setOnClickPendingIntent(R.id.w_sync,
            broadcast(context, ACTION_SYNC, 2))

        // Ein Tipp auf das Widget öffnet die App.
        v.setOnClickPendingIntent(R.id.w_root,
            PendingIntent.getActivity(
                context, 3,
                Intent(context, MainActivity::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            ))

        if (large) {
            v.setTextViewText(R.id.w_nas,
                dotted(nas, AppLocale.str(context, when (nas) {
                    1 -> R.string.ui_w_nas_ok
                    2 -> R.string.ui_w_nas_err
                    else -> R.string.ui_w_nas_none
                })))
            // A blank value means no automatic sync has been recorded yet.
            val last = AppSettings(context).lastAutoSync
            v.setTextViewText(R.id.w_last,
                if (last.isBlank()) AppLocale.str(context, R.string.ui_w_last_none)
                else AppLocale.str(context, R.string.ui_w_last, last))
            v.setTextViewText(R.id.w_fails,
                if (fails > 0) AppLocale.str(context,
                    if (fails > 1) R.string.ui_w_failed_many else R.string.ui_w_failed_one, fails)
                else AppLocale.str(context, R.string.ui_w_no_fail))
        }

        return v
    }

}
