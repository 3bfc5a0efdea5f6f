package com.example.photosynthesis

import android.content.Context
import android.content.Intent
import android.provider.Settings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Détection + ouverture du VPN mobile.
 *
 * On ouvre le client VPN choisi s'il est installé, à défaut les réglages VPN système.
 */
object VpnHelper {

    /** Clients VPN connus : (nom affiché, paquet). */
    val KNOWN_APPS: List<Pair<String, String>> = listOf(
        "OpenVPN pour Android" to "de.blinkt.openvpn",
        "OpenVPN Connect" to "net.openvpn.openvpn",
        "WireGuard" to "com.wireguard.android",
    )

    /** Clients connus réellement installés ; le nom d'OpenVPN pour Android est traduit. */
    fun installed(context: Context): List<Pair<String, String>> = KNOWN_APPS
        .filter { (_, pkg) -> context.packageManager.getLaunchIntentForPackage(pkg) != null }
        .map { (name, pkg) ->
            val shown = if (pkg == "de.blinkt.openvpn")
                // Only this client's label comes from resources. The others keep their listed
                // name.
                AppLocale.str(context, R.string.eng_vpn_openvpn_android)
            else name
            shown to pkg
        }

    /** Indique si le NAS est joignable, via [NasLink.resolve]. */
    suspend fun reachable(context: Context): Boolean = withContext(Dispatchers.IO) {
        NasLink.resolve(context)
    }

    /** Ouvre le client VPN enregistré ; s'il est absent, les réglages VPN, puis les
     * réglages sans fil. Jamais de plantage si rien n'est disponible. */
    fun open(context: Context) {
        val pkg = AppSettings(context).vpnPackage
        // An empty saved package and an uninstalled client both fall back to the system VPN
        // settings.
        val intent = (if (pkg.isNotEmpty()) context.packageManager.getLaunchIntentForPackage(pkg) else null)
            ?: Intent(Settings.ACTION_VPN_SETTINGS)
        // This flag is required when the context is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(intent)
        } catch (_: Exception) {
            // This is the last fallback. Its failure is ignored, so open never throws.
            try {
                context.startActivity(Intent(Settings.ACTION_WIRELESS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            } catch (_: Exception) {
            }
        }
    }
}
