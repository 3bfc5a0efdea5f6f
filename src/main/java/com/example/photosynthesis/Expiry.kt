package com.example.photosynthesis

import android.content.Context
import android.os.SystemClock
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.edit
import java.time.Instant
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Fin de validité automatique de l'application, [DAYS] jours après la compilation.
 *
 *  - l'horloge locale n'est qu'un plancher : un temps vu une fois n'est jamais oublié ;
 *  - si l'heure serveur est connue, elle remplace une horloge locale manifestement avancée.
 */
object Expiry {
    /** Durée de validité après la compilation, en jours. */
    const val DAYS = 90L

    /** Jours d'avertissement avant la fin. */
    const val WARN_DAYS = 14

    /**
     * A fixed zone keeps the deadline, shown dates and day keys independent of the device time
     * zone.
     */
    private val ZONE = ZoneId.of("Europe/Zurich")
    private val FMT = DateTimeFormatter.ofPattern("dd.MM.yyyy")
    private const val DAY = 86_400_000L

    /**
     * Fin de validité embarquée au build : [BuildInfo.BUILT] + [DAYS] jours, en fin de journée
     * (Europe/Zurich). Nulle si la date de build est illisible.
     */
    val end: Long? = deadline(BuildInfo.BUILT)

    /**
     * Only the build date counts, not its time. A parse failure yields null instead of throwing.
     */
    fun deadline(built: String): Long? = runCatching {
        LocalDateTime.parse(
            built.trim(), DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")
        ).toLocalDate().plusDays(DAYS).atTime(LocalTime.MAX)
            .atZone(ZONE).toInstant().toEpochMilli()
    }.getOrNull()

    val state = mutableStateOf("ok")   // "ok" | "warn" | "over"
    val left = mutableIntStateOf(Int.MAX_VALUE)

    /**
     * Temps de confiance vu au dernier refresh ; le rappel quotidien note « aujourd'hui » avec
     * cette même valeur.
     */
    private val nowSeen = mutableLongStateOf(0L)

    /**
     * Temps de confiance : le max de l'heure locale, du plus grand temps déjà vu et de l'heure
     * serveur. Si le temps déjà vu dépasse l'heure serveur de plus d'un jour, il est ignoré.
     */
    fun trusted(now: Long, maxSeen: Long, server: Long?): Long {
        var best = maxOf(now, maxSeen, server ?: 0L)
        // If maxSeen is more than one day past server time, for example server + 2 days, it is
        // dropped and the result is max(now, server).
        if (server != null && server > 0L && maxSeen > server + DAY) best = maxOf(now, server)
        return best
    }

    fun phase(deadline: Long?, now: Long): String = when {
        deadline == null -> "ok"
        // The check is strictly after the deadline. At exactly the deadline, daysLeft is 0 and the
        // phase is "warn".
        now > deadline -> "over"
        daysLeft(deadline, now) <= WARN_DAYS -> "warn"
        else -> "ok"
    }

    /**
     * Partial days round up: 1 ms left gives 1, and 14 days + 1 ms gives 15, which is still "ok".
     */
    fun daysLeft(deadline: Long, now: Long): Int =
        if (now >= deadline) 0 else ((deadline - now + DAY - 1) / DAY).toInt()

    fun dateText(ms: Long): String =
        Instant.ofEpochMilli(ms).atZone(ZONE).format(FMT)

    fun dayKey(ms: Long): String = Instant.ofEpochMilli(ms).atZone(ZONE).toLocalDate().toString()

    /** Heure serveur au dernier contrôle et instant (elapsedRealtime) de sa réception. */
    @Volatile private var serverMs = 0L
    @Volatile private var serverAt = 0L

    fun noteServer(ms: Long) {
        // Non-positive values are ignored, so serverNow stays null until a valid time arrives.
        if (ms <= 0L) return
        serverMs = ms
        // elapsedRealtime is unaffected by device clock changes, so serverNow keeps advancing
        // correctly.
        serverAt = SystemClock.elapsedRealtime()
    }

    /** Heure serveur estimée MAINTENANT (dernier contrôle serveur + temps écoulé depuis). */
    private fun serverNow(): Long? = if (serverMs > 0L) serverMs + (SystemClock.elapsedRealtime() - serverAt) else null

    fun refresh(context: Context) {
        val sp = context.applicationContext.getSharedPreferences("validite", Context.MODE_PRIVATE)
        val now = trusted(System.currentTimeMillis(), sp.getLong("max_seen", 0L), serverNow())
        // This is stored as the floor for the next refresh. It can only go down when the server
        // override applies.
        sp.edit { putLong("max_seen", now) }
        nowSeen.longValue = now
        val e = end
        val newState = phase(e, now)
        // A log entry is written only when the phase changes.
        if (newState != state.value) {
            RunLog.tag(
                context.applicationContext, "validite", when {
                    e == null -> "Pas de date de fin"
                    else -> "Version valable jusqu'au ${dateText(e)} : $newState"
                }
            )
        }
        state.value = newState
        left.intValue = if (e == null) Int.MAX_VALUE else daysLeft(e, now)
    }

    val over get() = (state.value == "over")

    /** Le rappel du jour n'a-t-il pas encore été montré ? (une fois par jour, en phase « warn ») */
    fun remindToday(context: Context): Boolean =
        state.value == "warn" && context.applicationContext.getSharedPreferences("validite", Context.MODE_PRIVATE)
            .getString("reminded", "") != dayKey(nowSeen.longValue)

    /**
     * This uses the same nowSeen as remindToday, so both agree on which day it is.
     */
    fun reminded(context: Context) {
        context.applicationContext.getSharedPreferences("validite", Context.MODE_PRIVATE)
            .edit { putString("reminded", dayKey(nowSeen.longValue)) }
    }
}
