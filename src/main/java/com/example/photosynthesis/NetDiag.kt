package com.example.photosynthesis

import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ProxySelector
import java.net.Socket
import java.net.URI
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request

/**
 * Diagnostic réseau approfondi : des sondes du bas niveau (sockets) jusqu'à
 * la requête HTTP.
 */
object NetDiag {
    /**
     * SupervisorJob keeps the scope usable for later runs if one coroutine fails.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // État observable porté par l'objet : la tâche continue hors de l'écran et
    // le résultat reste disponible au retour.
    var text by mutableStateOf("")
    var busy by mutableStateOf(false)

    fun start(context: Context) {
        // Checked and set before the launch, so a second call while a run is pending returns
        // without starting another.
        if (busy) return
        // Only the application context is kept, because this object and its coroutine outlive the
        // calling screen.
        val app = context.applicationContext
        busy = true
        text = "Diagnostic en cours (jusqu'à ~1 minute). Tu peux quitter cet écran : le résultat restera ici et dans le journal."
        scope.launch {
            // Any exception becomes the report text, so busy is always reset and the screen never
            // stays stuck on the pending message.
            text = try { run(app) } catch (e: Exception) { "Erreur : ${e.javaClass.simpleName} ${e.message}" }
            busy = false
        }
    }

    /** Mesure tout et rend le rapport, ligne à ligne (retours à la ligne). */
    suspend fun run(context: Context): String = withContext(Dispatchers.IO) {
        val out = mutableListOf<String>()
        val cm = context.getSystemService(ConnectivityManager::class.java)!!

        // --------- Entête : version d'Android et permission réseau local
        out.add("Android ${android.os.Build.VERSION.SDK_INT} · ${android.os.Build.MODEL} · appli ciblant l'API ${context.applicationInfo.targetSdkVersion}")
        val localPerm = context.checkSelfPermission(LocalNet.PERM)
        out.add("Permission réseau local : ${if (localPerm == PackageManager.PERMISSION_GRANTED) "accordée" else "non accordée (ou inexistante sur cette version)"}")

        // --------- 1. Inventaire COMPLET de tous les réseaux (y compris VPN)
        val networks = try { cm.allNetworks.toList() } catch (e: Exception) { emptyList() }
        val active = cm.activeNetwork
        for (n in networks) out.add(describe(cm, active, n))
        // Les réseaux Wi-Fi non VPN, sur lesquels on peut forcer une connexion
        // même quand un VPN capture tout.
        val nonVpn = networks.filter { n ->
            val c = cm.getNetworkCapabilities(n); c != null &&
                !c.hasTransport(NetworkCapabilities.TRANSPORT_VPN) &&
                c.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
        }

        // --------- 2. Pour chaque adresse de l'appli, une analyse complète
        val s = AppSettings(context)
        for ((idx, base) in listOf(1 to s.baseUrl, 2 to s.baseUrl2)) {
            if (base.isBlank()) continue
            out.add("")
            out.add("── Adresse $idx : $base")
            val uri = Uri.parse(base.trim())
            val host = uri.host
            if (host == null) { out.add("adresse illisible"); continue }
            val isHttps = uri.scheme == "https"
            val port = if (uri.port > 0) uri.port else if (isHttps) 443 else 80

            // 2a. quel chemin la requête de l'appli prend-elle ?
            val proxies = try {
                // java.net.URI is stricter than Uri.parse and may throw on the same string; the
                // line then shows "?".
                ProxySelector.getDefault().select(URI(base.trim()))
                    .joinToString { it.toString() }
            } catch (e: Exception) { "?" }
            out.add("proxy système : $proxies")

            // 2b. résolution DNS (combien d'adresses, combien de temps)
            val t0 = System.currentTimeMillis()
            out.add(try {
                val addrs = InetAddress.getAllByName(host)
                "résolution : ${addrs.joinToString(",") { it.hostAddress ?: "?" }} (${System.currentTimeMillis() - t0} ms)"
            } catch (e: Exception) {
                "résolution : ${e.javaClass.simpleName} (${System.currentTimeMillis() - t0} ms)"
            })

            // 2c. connexion BRUTE (socket nu, sans proxy ni TLS) : isole la
            //     connectivité pure du reste. Deux chemins : le réseau par
            //     DÉFAUT et chaque réseau Wi-Fi non VPN forcé.
            val t = System.currentTimeMillis()
            out.add(try {
                // A bare Socket ignores the proxy selector and opens no TLS, so only reachability
                // is measured. The timeout is 5000 ms.
                Socket().use { sock ->
                    sock.connect(InetSocketAddress(host, port), 5000)
                    "connexion brute (réseau par défaut) : OK en ${System.currentTimeMillis() - t} ms, depuis ${sock.localAddress.hostAddress}"
                }
            } catch (e: Exception) {
                "connexion brute (réseau par défaut) : ${e.javaClass.simpleName} après ${System.currentTimeMillis() - t} ms"
            })
            // Empty when no non-VPN Wi-Fi network exists, and then only the default path is
            // probed.
            for (n in nonVpn) {
                val t = System.currentTimeMillis()
                out.add(try {
                    // The network's socket factory binds the socket to that network, bypassing the
                    // default route and any VPN.
                    n.socketFactory.createSocket().use { sock ->
                        sock.connect(InetSocketAddress(host, port), 5000)
                        "connexion brute forcée sur $n : OK en ${System.currentTimeMillis() - t} ms, depuis ${sock.localAddress.hostAddress}"
                    }
                } catch (e: Exception) {
                    "connexion brute forcée sur $n : ${e.javaClass.simpleName} après ${System.currentTimeMillis() - t} ms"
                })
            }

            // 2d. handshake TLS (si HTTPS), chronométré.
            if (isHttps) {
                val t = System.currentTimeMillis()
                // A null result is counted as a failed handshake.
                val ok = Http.probeCertificate(context, host, port) != null
                out.add("TLS : ${if (ok) "OK" else "échec"} (${System.currentTimeMillis() - t} ms)")
            }

            // 2e. requêtes HTTP : le chemin normal (réseau par défaut), chaque
            //     réseau non VPN forcé, et un client en HTTP/1.1 seul.
            httpTry(out, base, "requête HTTP (chemin normal de l'appli)", Http.client.newBuilder())
            for (n in nonVpn) {
                httpTry(out, base, "requête HTTP forcée sur $n",
                    Http.client.newBuilder().socketFactory(n.socketFactory))
            }
            // Forcing HTTP/1.1 separates HTTP/2 negotiation trouble from plain reachability.
            httpTry(out, base, "requête HTTP en HTTP/1.1 seulement",
                Http.client.newBuilder().protocols(listOf(Protocol.HTTP_1_1)))
        }

        // Journal : une entrée par ligne non vide
        out.filter { it.isNotEmpty() }.forEachIndexed { i, l ->
            RunLog.tag(context, "diag réseau", "${i + 1}. $l")
        }
        out.joinToString("\n")
    }

    private fun describe(cm: ConnectivityManager, active: Network?, n: Network): String {
        val c = cm.getNetworkCapabilities(n)
        val lp = cm.getLinkProperties(n)
        val tr = listOf(
            NetworkCapabilities.TRANSPORT_WIFI to "Wi-Fi",
            NetworkCapabilities.TRANSPORT_CELLULAR to "mobile",
            NetworkCapabilities.TRANSPORT_VPN to "VPN",
            NetworkCapabilities.TRANSPORT_ETHERNET to "Ethernet",
        ).filter { c?.hasTransport(it.first) == true }.joinToString("+") { it.second }
        val valid = c?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true
        // Inverted on purpose: true whenever NOT_METERED is absent, including when capabilities
        // are null, so an unknown network is flagged "limité".
        val metered = c?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) != true
        val isActive = n == active
        val addrs = lp?.linkAddresses?.joinToString(",") { it.address.hostAddress ?: "?" } ?: "?"
        val dns = lp?.dnsServers?.joinToString(",") { it.hostAddress ?: "?" } ?: "?"
        // Gateway of the first default route, or "-" when the network has none.
        val gw = lp?.routes?.firstOrNull { it.isDefaultRoute }?.gateway?.hostAddress ?: "-"
        val proxy = lp?.httpProxy?.let { " · proxy ${it.host}:${it.port}" } ?: ""
        val flags = mutableListOf(if (valid) "validé" else "NON validé")
        if (metered) flags.add("limité")
        if (isActive) flags.add("ACTIF")
        return "réseau $n [$tr] ${flags.joinToString(" ")} " +
            "· adr $addrs · passerelle $gw · dns $dns$proxy"
    }

    private fun httpTry(out: MutableList<String>, base: String, label: String, b: OkHttpClient.Builder) {
        val t = System.currentTimeMillis()
        out.add(try {
            // These timeouts override the shared client's values for this probe only. Worst case
            // is about 14 s per request.
            val client = b.connectTimeout(6, TimeUnit.SECONDS).readTimeout(8, TimeUnit.SECONDS).build()
            // HEAD avoids downloading a body. Any HTTP status counts as reached, and only
            // exceptions count as failures.
            val req = Request.Builder().url(base.trim()).head().build()
            client.newCall(req).execute().use { r ->
                "$label : HTTP ${r.code} ${r.protocol} (${System.currentTimeMillis() - t} ms)"
            }
        } catch (e: Exception) {
            "$label : ${e.javaClass.simpleName} (${System.currentTimeMillis() - t} ms)"
        })
    }
}
