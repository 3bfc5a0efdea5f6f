package com.example.photosynthesis

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.os.Build
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Interceptor

/**
 * Détection et surveillance de la connexion au NAS :
 *
 *  1. [interceptor] lève une NasLostException pendant une synchro quand les
 *     requêtes échouent pour une raison réseau et que le NAS ne répond plus en
 *     TCP (ou après trop d'erreurs consécutives).
 *
 *  2. Une surveillance réseau par PendingIntent ([registerWatch]) transmet les
 *     changements de réseau à [onNetworkEvent].
 *
 *  À partir de [PAUSE_AFTER_MS] sans connexion, le statut indique que la
 *  synchronisation est en pause depuis HH:mm (cf. [statusText]).
 */
object NasLink {

    /** Délai avant que l'absence de connexion bascule sur le statut « en pause ». */
    const val PAUSE_AFTER_MS = 5 * 60 * 1000L

    const val WAITING = "En attente de connectivité au NAS"
    const val PAUSED = "⏸ En pause : NAS injoignable"

    /** Nombre d'erreurs réseau consécutives avant de considérer le NAS perdu. */
    private const val MAX_ERRORS = 4

    @Volatile var activeUrl: String = ""
    @Volatile private var errors = 0
    @Volatile private var openUntil = 0L
    @Volatile var guardActive = false

    /** Texte de la ressource [resId] dans chacune des langues de l'app. */
    fun allLangs(context: Context, resId: Int): List<String> =
        AppLocale.SUPPORTED.map { lang ->
            val cfg = Configuration(context.resources.configuration)
            // The configuration is copied so the app's own locale is left unchanged.
            cfg.setLocale(Locale(lang))
            context.createConfigurationContext(cfg).getString(resId)
        }

    /** Indique si le message (possiblement dans une autre langue) commence par la ressource [resId]. */
    fun startsWithRes(context: Context, message: String, resId: Int): Boolean {
        for (text in allLangs(context, resId)) {
            // Only the text before the first '%' is compared, so formatted messages still match.
            // For example, "Waiting %1$s" becomes "Waiting ". An empty prefix is skipped so it
            // cannot match everything.
            val prefix = text.substringBefore('%')
            if (prefix.isNotEmpty() && message.startsWith(prefix)) return true
        }
        return false
    }

    /** Le texte contient-il l'une des erreurs rares du NAS (401, 403, certificat, connexion sécurisée) ? */
    fun isRareNasError(context: Context, text: String): Boolean {
        if (text.isBlank()) return false
        return listOf(
            R.string.eng_test_401,
            R.string.eng_test_403,
            R.string.eng_test_cert_changed,
            R.string.eng_test_secure_failed
        ).any { resId ->
            allLangs(context, resId).any {
                // Unlike startsWithRes, the prefix is trimmed and may occur anywhere in the text.
                val part = it.substringBefore('%').trim()
                part.isNotEmpty() && text.contains(part)
            }
        }
    }

    /** Message d'attente pour un « NAS injoignable » (dans la langue courante). */
    fun waiting(context: Context): String =
        AppLocale.str(context, R.string.eng_waiting)

    fun isWaiting(context: Context, message: String): Boolean =
        startsWithRes(context, message, R.string.eng_waiting)

    fun isAbsentMessage(context: Context, message: String): Boolean =
        startsWithRes(context, message, R.string.trash_err_missing)

    fun isPaused(context: Context, message: String): Boolean =
        startsWithRes(context, message, R.string.eng_paused_nas)

    /** Statut « connecté » : précise quand c'est le NAS 2 qui est utilisé. */
    fun connectedText(context: Context): String {
        val s = AppSettings(context)
        return if (s.activeNas == 2 && s.baseUrl2.isNotBlank())
            AppLocale.str(context, R.string.eng_connected_secondary)
        else
            AppLocale.str(context, R.string.eng_connected)
    }

    /** Marque le début d'une période où le NAS est injoignable (idempotent). */
    fun markDown(settings: AppSettings) {
        // Only the first failure sets the timestamp, so repeated failures do not push the start of
        // the pause forward.
        if (settings.waitingSince == 0L) settings.waitingSince = System.currentTimeMillis()
    }

    /** Le NAS est joignable : remet tous les compteurs de pause. */
    fun clearDown(settings: AppSettings) {
        settings.nasWaiting = false
        settings.waitCount = 0
        settings.waitingSince = 0L
    }

    /** Durée d'indisponibilité continue, en ms (0 si le NAS est joignable). */
    fun downMs(settings: AppSettings, nowMs: Long = System.currentTimeMillis()): Long =
        if (settings.waitingSince > 0L) nowMs - settings.waitingSince else 0L

    /**
     * Libellé de statut à afficher : le message [base] tant que le NAS n'est
     * injoignable que depuis moins de [PAUSE_AFTER_MS] ; au-delà, la synchro est
     * considérée en pause et le statut l'indique (heure à partir de laquelle, et
     * que ça reprendra dès que possible, automatiquement).
     */
    fun statusText(
        settings: AppSettings,
        base: String,
        nowMs: Long = System.currentTimeMillis(),
        context: Context? = null
    ): String {
        // Example: if waitingSince is 10:00 and now is 10:04, 240 000 ms < 300 000 ms, so base is
        // returned. From 10:05 the status reads "paused since 10:00". A waitingSince of 0 always
        // yields base.
        if (downMs(settings, nowMs) < PAUSE_AFTER_MS) return base
        val since = SimpleDateFormat("HH:mm", Locale.getDefault())
            .format(Date(settings.waitingSince))
        // Without any context, a fixed French text built from PAUSED is used instead of the
        // localised resource.
        val ctx = context ?: SyncEngine.appCtx
            ?: return "$PAUSED depuis $since. La synchronisation reprendra dès que la connexion revient (ou avec « Synchroniser maintenant »)."
        return AppLocale.str(ctx, R.string.eng_paused_since, since)
    }

    /**
     * Le réseau actif est-il exclu par le mode de synchronisation ? Respecte le
     * mode Étendu, le VPN en mode Standard et le partage de connexion.
     */
    fun wifiOnlyBlocks(context: Context, caps: NetworkCapabilities): Boolean {
        val settings = AppSettings(context)
        val level = settings.netLevel
        // Levels 3 and up allow any network, and level 2 also allows any VPN. Below that, an
        // unmetered network is allowed and a metered one is decided by the tethering setting.
        if (level >= 3) return false                                    // tout autoriser
        if (level == 2 &&
            caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
        ) return false                                                  // Standard : VPN libre
        // Réseau non facturé à l'usage : autorisé.
        if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)) return false
        if (!settings.allowTethering) return true                       // non gratuit + pas de partage -> bloqué
        // With tethering allowed, a metered network passes only if Wi-Fi is active, either
        // directly or under a VPN.
        return !onWifi(context, caps)                                   // partage -> autorisé si un Wi-Fi est actif
    }

    /** `true` si l'appareil est sur le Wi-Fi, directement ou via un VPN alors qu'un Wi-Fi est actif. */
    private fun onWifi(context: Context, caps: NetworkCapabilities): Boolean {
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return true
        if (!caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return false
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return false
        // Under a VPN the active network's capabilities report the VPN transport, so every network
        // is checked for Wi-Fi.
        return cm.allNetworks.any { n ->
            cm.getNetworkCapabilities(n)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
        }
    }

    /** Le réseau actif est-il utilisable pour lancer une synchro (connecté + autorisé par le mode) ? */
    fun networkUsable(context: Context): Boolean {
        // Without a ConnectivityManager the network is assumed usable. Without an active network
        // it is not.
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return true
        val net = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(net) ?: return false
        if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return false
        return !wifiOnlyBlocks(context, caps)
    }

    // ---- Garde-fou durant la synchro ----------------------------------------

    fun beginGuard() {
        // Both counters are cleared before the guard is raised, so a block window left by an
        // earlier sync cannot reject the first requests of this one.
        errors = 0
        openUntil = 0L
        guardActive = true
    }

    fun endGuard() {
        // openUntil is left as is. It has no effect until the next beginGuard clears it.
        guardActive = false
    }

    private fun isNetworkError(e: IOException) =
        e is SocketException || e is SocketTimeoutException || e is UnknownHostException

    /** Le NAS (ou l'hôte/serveur sélectionné) répond-il au niveau TCP ? */
    fun tcpReachable(url: String, timeoutMs: Int = 3000): Boolean {
        val host: String
        val port: Int
        try {
            val u = Uri.parse(url.trim())
            host = u.host ?: return false
            // Uri.port is -1 when the URL has no port. The port then defaults to 443 for https and
            // 80 for anything else.
            port = if (u.port > 0) u.port else if (u.scheme == "https") 443 else 80
        } catch (_: Exception) {
            return false
        }
        return try {
            // This only opens and closes a TCP connection; nothing is sent. Any failure, including
            // a timeout, counts as unreachable.
            Socket().use { it.connect(InetSocketAddress(host, port), timeoutMs) }
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Détermine quel NAS est joignable : NAS 1 d'abord puis NAS 2. Mémorise le
     * choix dans [AppSettings.activeNas] et l'URL effective dans [activeUrl].
     * Vrai si au moins un NAS configuré est joignable.
     */
    suspend fun resolve(context: Context): Boolean = withContext(Dispatchers.IO) {
        val settings = AppSettings(context)
        // The order gives NAS 1 priority. NAS 2 is probed only when NAS 1 is blank or fails the
        // TCP check.
        for ((n, base) in listOf(1 to settings.baseUrl, 2 to settings.baseUrl2)) {
            if (base.isBlank()) continue
            if (tcpReachable(base)) {
                settings.activeNas = n
                activeUrl = base
                return@withContext true
            }
        }
        false
    }

    /**
     * Vérifie la connexion au NAS : état (0 non configuré, 1 ok, 2 erreur) et
     * message. Hors cas non configuré, l'état est mémorisé et le widget rafraîchi.
     */
    suspend fun checkConnection(context: Context): Pair<Int, String> {
        val settings = AppSettings(context)
        // State 0 is returned without storing it or refreshing the widget.
        if ((settings.baseUrl.isBlank() && settings.baseUrl2.isBlank()) || settings.user.isBlank() || settings.password.isBlank()) {
            return 0 to AppLocale.str(context, R.string.s_dot_none)
        }
        val reachable = try {
            resolve(context)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so a cancelled coroutine is not reported as an unreachable
            // NAS.
            throw e
        } catch (e: Exception) {
            false
        }
        if (!reachable) {
            val r = 2 to if (settings.baseUrl2.isNotBlank())
                AppLocale.str(context, R.string.eng_chk_both_down)
            else AppLocale.str(context, R.string.s_nas_unreachable)
            settings.setNasState(r.first, r.second)
            WidgetState.refresh(context, true)
            return r
        }
        // resolve has just stored activeNas, so this tests the NAS that answered the TCP probe.
        val res = SyncEngine.testConnection(settings.activeBaseUrl, settings.user, settings.password, context)
        val r = if (res.ok) 1 to connectedText(context)
        else 2 to AppLocale.str(context, R.string.eng_error_msg, res.message)
        settings.setNasState(r.first, r.second)
        WidgetState.refresh(context, true)
        return r
    }

    /** Empreinte du réseau actuel (réseau par défaut + transports). */
    fun currentSignature(context: Context): String = signature(context)

    private fun signature(context: Context): String {
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return ""
        // "aucun" is the marker that onNetworkEvent compares against. An empty string means no
        // ConnectivityManager.
        val net = cm.activeNetwork ?: return "aucun"
        val caps = cm.getNetworkCapabilities(net)
        val transports = sequenceOf(
            NetworkCapabilities.TRANSPORT_WIFI to "wifi",
            NetworkCapabilities.TRANSPORT_CELLULAR to "mobile",
            NetworkCapabilities.TRANSPORT_VPN to "vpn",
            NetworkCapabilities.TRANSPORT_ETHERNET to "eth"
        ).filter { caps != null && caps.hasTransport(it.first) }
            .joinToString("+") { it.second }
        return "$net|$transports"
    }

    private const val ACTION = "com.example.photosynthesis.NETWORK_CHANGED"

    /** PendingIntent explicite vers le [NetworkChangeReceiver]. */
    private fun watchIntent(context: Context): PendingIntent {
        val intent = Intent(context, NetworkChangeReceiver::class.java).setAction(ACTION)
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or
            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
        // The fixed request code 77 and the same explicit intent give the same PendingIntent on
        // every call. Android 12 (API 31) requires an explicit mutability flag, and mutable lets
        // the system add network extras.
        return PendingIntent.getBroadcast(context, 77, intent, flags)
    }

    /** Surveillance réseau par PendingIntent (réenregistrée à chaque appel). */
    fun registerWatch(context: Context) {
        try {
            val cm = context.getSystemService(ConnectivityManager::class.java) ?: return
            val pi = watchIntent(context)
            // Unregistering first keeps repeated calls from stacking callbacks. If the intent was
            // not registered, the exception is ignored.
            try { cm.unregisterNetworkCallback(pi) } catch (_: Exception) {}
            val request = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build()
            cm.registerNetworkCallback(request, pi)
        } catch (_: Exception) {
            // Surveillance réseau indisponible : on l'ignore.
        }
    }

    /**
     * Appelé à chaque événement réseau (via [NetworkChangeReceiver]) : mémorise une empreinte
     * et déclenche une synchronisation quand le réseau change et reste effectivement utilisable.
     */
    fun onNetworkEvent(context: Context) {
        val settings = AppSettings(context)
        settings.netEventCount = settings.netEventCount + 1
        settings.netEventAt = System.currentTimeMillis()
        val sig = signature(context)
        // Repeated events for the same network are counted but keep the stored failure state.
        if (sig == settings.lastNetSig) return   // même réseau : pas de changement
        val previous = settings.lastNetSig
        settings.lastNetSig = sig
        // This reset happens before the checks below, so even losing all networks clears a
        // recorded failure.
        settings.netFailSig = ""   // nouveau réseau : on oublie l'échec éventuel
        settings.netFailCount = 0

        if (sig == "aucun") {
            settings.addRunLog(AppLocale.str(context, R.string.eng_log_net_none))
            return
        }
        // With auto sync off, a network change still triggers a sync while the NAS is marked
        // waiting, so a paused sync can resume.
        if (!settings.autoSync && !settings.nasWaiting) {
            settings.addRunLog(AppLocale.str(context, R.string.eng_log_net_ignored, sig))
            return
        }
        if (!networkUsable(context)) {
            settings.addRunLog(AppLocale.str(context, R.string.eng_log_net_blocked, sig))
            return
        }
        settings.addRunLog(AppLocale.str(context, R.string.eng_log_net_change, previous, sig))
        SyncScheduler.onNetworkChanged(context)
    }

    /**
     * Interceptor OkHttp : pendant une synchro gardée, signale la perte de
     * connexion si le NAS ne répond plus, puis bloque les requêtes 20 s.
     */
    val interceptor: Interceptor = Interceptor { chain ->
        if (guardActive && System.currentTimeMillis() < openUntil) {
            // While the block window from a previous trip is open, every guarded request fails at
            // once without touching the network. With the guard off, openUntil is ignored.
            throw NasLostException()
        }
        try {
            val response = chain.proceed(chain.request())
            // Any response, whatever its HTTP status, resets the count, so only consecutive
            // failures add up.
            errors = 0
            response
        } catch (e: IOException) {
            if (guardActive && isNetworkError(e)) {
                errors++
                val dead = activeUrl.isNotEmpty() && !tcpReachable(activeUrl, 1500)
                // With MAX_ERRORS = 4, the fourth consecutive network error trips even if the TCP
                // probe still succeeds.
                if (dead || errors >= MAX_ERRORS) {
                    // Opens a 20 s window. For example, a trip at t = 100 000 ms makes every
                    // guarded request until t = 120 000 ms throw NasLostException immediately.
                    openUntil = System.currentTimeMillis() + 20_000L
                    throw NasLostException()
                }
            }
            // Non-network IOExceptions, and all errors while the guard is off, propagate unchanged
            // and leave the count as it is.
            throw e
        }
    }
}
