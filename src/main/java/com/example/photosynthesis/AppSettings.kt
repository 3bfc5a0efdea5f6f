package com.example.photosynthesis

import android.content.Context
import android.os.Build
import android.provider.Settings
import java.util.Calendar

/**
 * Typed access to a single private SharedPreferences file. Every setter uses apply(), so the new
 * value can be read back at once from the same preferences, while the disk write happens in the
 * background. Constructing an instance also passes the stored certificate fingerprint to Http.
 */
class AppSettings(context: Context) {

    /**
     * The application context is kept rather than the caller's, so this object holds no reference
     * to a shorter-lived context. SentDb, RunLog and AppLocale are given this one.
     */
    private val appContext: Context = context.applicationContext

    private val prefs = context.getSharedPreferences("photosynthesis_settings", Context.MODE_PRIVATE)

    // Adresse principale du NAS (URL complete, avec chemin).
    var baseUrl: String
        get() = prefs.getString("baseUrl", "https://192.168.50.100:5006/PhotoSynthesis/") ?: ""
        set(value) = prefs.edit().putString("baseUrl", value).apply()

    // Adresse secondaire, stockee en champs detailles (hote, port, HTTPS). Les anciennes
    // versions la stockaient en URL complete ("baseUrl2") : voir migrateAddr2() et legacyBaseUrl2.
    var addr2Host: String
        get() = prefs.getString("addr2Host", "") ?: ""
        set(value) = prefs.edit().putString("addr2Host", value.trim()).apply()

    // Chiffres uniquement, 5 au plus.
    var addr2Port: String
        get() = prefs.getString("addr2Port", "") ?: ""
        set(value) {
            // Keeps digits only, then at most 5: "50a06x12" becomes "50061". Only the length is
            // limited, not the numeric range.
            prefs.edit().putString("addr2Port", value.filter { it.isDigit() }.take(5)).apply()
        }

    var addr2Https: Boolean
        get() = prefs.getBoolean("addr2Https", false)
        set(value) = prefs.edit().putBoolean("addr2Https", value).apply()

    /**
     * This key is read-only here; it is read only by baseUrl2 and migrateAddr2().
     */
    private val legacyBaseUrl2: String
        get() = prefs.getString("baseUrl2", "") ?: ""

    // Partie chemin de baseUrl (tout ce qui suit hote[:port], ex: "/PhotoSynthesis/").
    // Sert a reconstituer baseUrl2 = schema + hote + port + ce chemin. Vide si baseUrl
    // n'a pas de chemin.
    val primaryPath: String
        get() = Regex("^[A-Za-z]+://[^/]+(.*)$")
            .find(baseUrl.trim())?.groupValues?.get(1) ?: ""

    // URL secondaire effective, construite a partir des champs detailles (schema, hote,
    // port, chemin de baseUrl). Repli sur l'ancienne clef "baseUrl2" si l'hote est vide.
    val baseUrl2: String
        get() {
            val host = addr2Host
            // A blank host means the old full URL is returned as stored, including its own path.
            if (host.isBlank()) return legacyBaseUrl2
            val port = addr2Port
            val scheme = if (addr2Https) "https://" else "http://"
            val portPart = if (port.isBlank()) "" else ":$port"
            return scheme + host + portPart + primaryPath
        }

    // Conversion, si besoin, de l'ancienne clef "baseUrl2" (URL complete) vers les
    // champs detailles.
    fun migrateAddr2() {
        // This runs only while the detailed host is empty and the old key is set, so repeated
        // calls do nothing. The "baseUrl2" key is not removed, but baseUrl2 ignores it once a host
        // exists.
        if (addr2Host.isNotBlank() || legacyBaseUrl2.isBlank()) return
        val m = Regex("^([A-Za-z]+)://([^/:]+)(?::(\\d+))?").find(legacyBaseUrl2.trim()) ?: return
        addr2Https = m.groupValues[1].equals("https", true)
        addr2Host = m.groupValues[2]
        addr2Port = m.groupValues[3]
    }

    // Adresse en service (1 = baseUrl principal, 2 = adresse secondaire).
    var activeNas: Int
        get() = prefs.getInt("activeNas", 1)
        set(value) = prefs.edit().putInt("activeNas", value).apply()
    /**
     * Any value other than 2, or a blank secondary address, selects the primary URL.
     */
    val activeBaseUrl: String
        get() = if (activeNas == 2 && baseUrl2.isNotBlank()) baseUrl2 else baseUrl

    // Horodatage de la derniere interruption, 0 = aucune.
    var interruptedAt: Long get() = prefs.getLong("interruptedAt", 0L)
        set(value) = prefs.edit().putLong("interruptedAt", value).apply()

    // Compteur et date du dernier evenement reseau.
    var netEventCount: Int get() = prefs.getInt("netEventCount", 0)
        set(value) = prefs.edit().putInt("netEventCount", value).apply()
    var netEventAt: Long get() = prefs.getLong("netEventAt", 0L)
        set(value) = prefs.edit().putLong("netEventAt", value).apply()

    // Vrai pendant l'attente d'un reseau joignable.
    var nasWaiting: Boolean get() = prefs.getBoolean("nasWaiting", false)
        set(value) = prefs.edit().putBoolean("nasWaiting", value).apply()

    // Pregenerer les miniatures (actif par defaut).
    var pregenThumbs: Boolean get() = prefs.getBoolean("pregenThumbs", true)
        set(value) = prefs.edit().putBoolean("pregenThumbs", value).apply()

    var thumbsLater: Boolean get() = prefs.getBoolean("thumbsLater", false)
        set(value) = prefs.edit().putBoolean("thumbsLater", value).apply()

    // Debut de l'attente d'un reseau joignable, et nombre de tentatives pendant cette attente.
    var waitingSince: Long get() = prefs.getLong("waitingSince", 0L)
        set(value) = prefs.edit().putLong("waitingSince", value).apply()
    var waitCount: Int get() = prefs.getInt("waitCount", 0)
        set(value) = prefs.edit().putInt("waitCount", value).apply()

    // Signature du dernier reseau retenu.
    var lastNetSig: String get() = prefs.getString("lastNetSig", "") ?: ""
        set(value) = prefs.edit().putString("lastNetSig", value).apply()

    var recvDone: Int get() = prefs.getInt("recvDone", 0)
        set(value) = prefs.edit().putInt("recvDone", value).apply()

    // Souvenirs : compteur mensuel et mois de reference.
    var memoriesPerMonth: Int get() = prefs.getInt("memoriesPerMonth", 0)
        set(value) = prefs.edit().putInt("memoriesPerMonth", value).apply()
    var memoriesMonth: String get() = prefs.getString("memoriesMonth", "") ?: ""
        set(value) = prefs.edit().putString("memoriesMonth", value).apply()

    // Souvenirs : jours retenus.
    var memoriesDays: String get() = prefs.getString("memoriesDays", "") ?: ""
        set(value) = prefs.edit().putString("memoriesDays", value).apply()

    // Souvenirs deja notifies.
    var memoriesNotified: String get() = prefs.getString("memoriesNotified", "") ?: ""
        set(value) = prefs.edit().putString("memoriesNotified", value).apply()

    // Souvenirs deja affiches dans l'interface.
    var memoriesShown: String get() = prefs.getString("memoriesShown", "") ?: ""
        set(value) = prefs.edit().putString("memoriesShown", value).apply()

    // L'assistant de configuration a ete parcouru ou ignore.
    var wizardDone: Boolean get() = prefs.getBoolean("wizardDone", false)
        set(value) {
            prefs.edit().putBoolean("wizardDone", value).apply()
        }

    // Vrai si l'application a deja ete configuree (adresse, dossiers ou identifiant saisis).
    val looksConfigured: Boolean
        get() = prefs.contains("baseUrl") || prefs.contains("folders") || prefs.contains("user")

    // Identifiant NAS
    var user: String
        get() = prefs.getString("user", "") ?: ""
        set(value) = prefs.edit().putString("user", value).apply()

    // Mot de passe valide aupres du NAS.
    var passwordValidated: Boolean
        get() = prefs.getBoolean("passwordValidated", false)
        set(value) { prefs.edit().putBoolean("passwordValidated", value).apply() }

    // Mot de passe NAS, chiffre au repos (cf PasswordCrypto) : l'ancien format en clair
    // est rechiffre au premier acces.
    var password: String
        get() {
            // An encrypted value always wins: if decryption fails this returns "" and does not
            // fall back to a plaintext copy still under "password".
            prefs.getString("password_enc", null)?.let { return PasswordCrypto.decrypt(it) ?: "" }
            val legacy = prefs.getString("password", "") ?: ""
            // Assigning through the setter re-encrypts the legacy plaintext on first read. If
            // encryption still fails, the setter rewrites the plaintext, so every later read tries
            // again.
            if (legacy.isNotEmpty()) password = legacy
            return legacy
        }
        set(value) {
            val enc = PasswordCrypto.encrypt(value)
            if (enc != null) {
                // The plaintext key is removed in the same edit that stores the encrypted one, so
                // after a successful write only "password_enc" remains.
                prefs.edit().putString("password_enc", enc).remove("password").apply()
            } else {
                // Secours : mot de passe en clair plutot que perdu si le chiffrement echoue.
                prefs.edit().putString("password", value).apply()
            }
        }

    // Empreinte SHA-256 du certificat HTTPS de confiance du NAS, transmise a Http.
    var trustedCertSha256: String
        get() = prefs.getString("trustedCertSha256", "") ?: ""
        set(value) {
            prefs.edit().putString("trustedCertSha256", value).apply()
            // Http receives the new fingerprint immediately, not only when the next AppSettings is
            // created.
            Http.setTrustedFingerprint(value) // en vigueur sans redemarrage
        }

    /**
     * Kotlin runs initializers in textual order, so this block must stay below the prefs
     * declaration; moved above it, trustedCertSha256 would read prefs before it is set.
     */
    init {
        Http.setTrustedFingerprint(trustedCertSha256) // en vigueur des le premier appel HTTP
    }

    // Nom lisible de l'appareil. Au premier acces : nom par defaut sur une nouvelle
    // installation, vide si des fichiers ont deja ete envoyes.
    var deviceName: String
        get() {
            // The first read stores its result, so SentDb is queried only once. A stored empty
            // name stays empty and is not regenerated later.
            if (!prefs.contains("deviceName")) {
                // "Already sent" means SentDb holds at least one sent id.
                val alreadySent = SentDb(appContext).allSentIds().isNotEmpty()
                val name = if (alreadySent) "" else defaultDeviceName()
                prefs.edit().putString("deviceName", name).apply()
                return name
            }
            // The setter stores the value untrimmed; trimming happens on read.
            return (prefs.getString("deviceName", "") ?: "").trim()
        }
        set(value) = prefs.edit().putString("deviceName", value).apply()

    private fun defaultDeviceName(): String {
        // Nom donne par l'utilisateur dans les reglages systeme, sinon Build.MODEL ;
        // seuls lettres, chiffres, espace, '-' et '_' sont conserves.
        val deviceDefined = try {
            // Any exception while reading the system setting is treated as no name set.
            Settings.Global.getString(appContext.contentResolver, Settings.Global.DEVICE_NAME)
        } catch (_: Exception) { null }
        val source = if (deviceDefined.isNullOrBlank()) Build.MODEL else deviceDefined
        // Other characters are dropped, not replaced: "Pixel 7 (Pro)!" becomes "Pixel 7 Pro". If
        // nothing is left, the fixed fallback name is used.
        return source.filter { it.isLetterOrDigit() || it == ' ' || it == '-' || it == '_' }.trim().ifEmpty { "Appareil" }
    }

    // Liste des dossiers a importer, en chemins relatifs (ex: "DCIM/Camera/")
    var folders: Set<String>
        get() = (prefs.getStringSet("folders", setOf("DCIM/Camera/")) ?: setOf()).toSet()
        set(value) = prefs.edit().putStringSet("folders", value).apply()

    // Vrai quand toutes les adresses configurees sont en HTTPS (alors le niveau 3 est permis).
    val httpsOk: Boolean
        get() = baseUrl.trim().startsWith("https://", ignoreCase = true) &&
            (baseUrl2.isBlank() || baseUrl2.trim().startsWith("https://", ignoreCase = true))

    // Niveau 3 ramene a 2 tant qu'une adresse est en HTTP.
    private fun capLevel(v: Int) = if (v >= 3 && !httpsOk) 2 else v.coerceIn(0, 3)

    // Niveau de synchro : 0 = desactive, 1 a 3 sinon (1 = WiFi uniquement). Plafonne a 2
    // tant qu'une adresse est en HTTP. Sans valeur enregistree, deduit des anciens
    // reglages autoSync/wifiOnly.
    var syncLevel: Int
        get() = if (prefs.contains("syncLevel")) capLevel(prefs.getInt("syncLevel", 0))
            else capLevel(if (prefs.getBoolean("autoSync", false)) if (prefs.getBoolean("wifiOnly", true)) 1 else 3 else 0)
        set(value) {
            // Only the 0..3 range is stored here (5 becomes 3, -1 becomes 0). The HTTPS cap is
            // applied on read, so a saved 3 comes back as soon as every address is HTTPS.
            val e = prefs.edit().putInt("syncLevel", value.coerceIn(0, 3))
            // A level of 0 leaves lastSyncLevel untouched, which lets the autoSync setter restore
            // the previous level later.
            if (value > 0) e.putInt("lastSyncLevel", value.coerceIn(1, 3))
            e.apply()
        }

    // Dernier niveau > 0, repris quand on reactive apres une desactivation. Plafonne a 2
    // si HTTP. Defaut selon l'ancien wifiOnly : 1 si vrai, 3 sinon.
    val lastSyncLevel: Int
        get() = capLevel(prefs.getInt("lastSyncLevel", if (prefs.getBoolean("wifiOnly", true)) 1 else 3)).coerceAtLeast(1)

    // Niveau effectif : le niveau actif, sinon le dernier niveau retenu.
    val netLevel get() = if (syncLevel > 0) syncLevel else lastSyncLevel
    // Niveau 1 = WiFi uniquement.
    val wifiOnly get() = netLevel == 1

    // Diagnostic d'echec reseau : signature et nombre d'echecs.
    var netFailSig: String get() = prefs.getString("netFailSig", "") ?: ""
        set(value) { prefs.edit().putString("netFailSig", value).apply() }
    var netFailCount: Int get() = prefs.getInt("netFailCount", 0)
        set(value) { prefs.edit().putInt("netFailCount", value).apply() }

    // Autoriser la synchro en partage de connexion. Inactif par defaut.
    var allowTethering
        get() = prefs.getBoolean("allowTethering", false)
        set(value) = prefs.edit().putBoolean("allowTethering", value).apply()

    // Ne lancer la synchro qu'en charge. Optionnel.
    var requireCharging
        get() = prefs.getBoolean("requireCharging", false)
        set(value) = prefs.edit().putBoolean("requireCharging", value).apply()

    // Exiger un niveau de batterie minimal. Optionnel.
    var requireBattery20
        get() = prefs.getBoolean("requireBattery20", false)
        set(value) = prefs.edit().putBoolean("requireBattery20", value).apply()

    var directDelete
        get() = prefs.getBoolean("directDelete", false)
        set(value) = prefs.edit().putBoolean("directDelete", value).apply()

    // Mode d'interface : geek = vue detaillee, simple = accueil epure.
    var uiGeek: Boolean
        get() {
            // Any stored value other than "geek" means simple mode.
            prefs.getString("uiMode", null)?.let { return it == "geek" }
            // Sans reglage memorise : une installation existante (adresse ou dossiers deja
            // saisis) passe en geek, une nouvelle en simple ; le choix est memorise aussitot.
            val looksExisting = prefs.contains("baseUrl") || prefs.contains("folders")
            // Unlike looksConfigured, a stored "user" alone does not count as an existing
            // installation here.
            // The decision is stored on first read, so an address saved later does not switch the
            // mode.
            prefs.edit().putString("uiMode", if (looksExisting) "geek" else "simple").apply()
            return looksExisting
        }
        set(value) = prefs.edit().putString("uiMode", if (value) "geek" else "simple").apply()

    // Lecteur video impose (package), vide = choix systeme.
    var videoPlayer: String get() = prefs.getString("videoPlayer", "") ?: ""
        set(value) { prefs.edit().putString("videoPlayer", value).apply() }

    // Langue d'affichage : "auto" = langue du systeme.
    var language: String get() = prefs.getString("language", "auto") ?: "auto"
        set(value) { prefs.edit().putString("language", value).apply() }

    // Etat du NAS et texte associe (160 caracteres au plus).
    val nasState: Int get() = prefs.getInt("nasState", 0)
    val nasStateText: String get() = prefs.getString("nasStateText", "") ?: ""
    fun getConnectedText(): String =
        if (activeNas == 2 && baseUrl2.isNotBlank()) AppLocale.str(appContext, R.string.ui_connected_secondary)
        else AppLocale.str(appContext, R.string.ui_connected)
    fun setNasState(state: Int, text: String) {
        // Only the first 160 characters of the text are stored.
        prefs.edit().putInt("nasState", state).putString("nasStateText", text.take(160)).apply()
    }

    var autoRemoveRemote: Boolean get() = prefs.getBoolean("autoRemoveRemote", false)
        set(value) = prefs.edit().putBoolean("autoRemoveRemote", value).apply()

    // Reduction de taille par defaut, et date depuis laquelle elle s'applique.
    var reduceByDefault: Boolean
        get() = prefs.getBoolean("reduceByDefault", false)
        set(value) = prefs.edit().putBoolean("reduceByDefault", value).apply()
    var reduceDefaultSince: Long
        get() = prefs.getLong("reduceDefaultSince", 0L)
        set(value) = prefs.edit().putLong("reduceDefaultSince", value).apply()

    // Vue par dossier (active par defaut).
    var folderView
        get() = prefs.getBoolean("folderView", true)
        set(value) = prefs.edit().putBoolean("folderView", value).apply()

    // Echeance de pause. 0 = pas de pause.
    var pausedUntil: Long
        get() = prefs.getLong("pausedUntil", 0L)
        set(value) = prefs.edit().putLong("pausedUntil", value).apply()

    // Journal d'execution (30 dernieres lignes, cf RunLog).
    fun getRunLog(): List<String> = RunLog.recent(appContext, 30)
    fun addRunLog(line: String) = RunLog.add(appContext, line)

    // Afficher les deux adresses ensemble (adresse principale seule par defaut).
    var showAllNas: Boolean
        get() = prefs.getBoolean("showAllNas", false)
        set(value) = prefs.edit().putBoolean("showAllNas", value).apply()

    // Apparence de l'application, "auto" (suit l'appareil) par defaut.
    var themeMode: String
        get() = prefs.getString("themeMode", "auto") ?: "auto"
        set(value) = prefs.edit().putString("themeMode", value).apply()

    // Accepter les envois du NAS. Inactif a l'installation.
    var acceptPush: Boolean
        get() = prefs.getBoolean("acceptPush", false)
        set(value) = prefs.edit().putBoolean("acceptPush", value).apply()

    // Repertoire de l'utilisateur sur le NAS.
    var nasUserDir: String
        get() = prefs.getString("nasUserDir", "") ?: ""
        set(value) = prefs.edit().putString("nasUserDir", value).apply()

    // Derniere liste des appareils connus, memorisee telle quelle.
    var knownDevicesCache: String
        get() = prefs.getString("knownDevicesCache", "") ?: ""
        set(value) = prefs.edit().putString("knownDevicesCache", value).apply()

    // Dossiers dont le contenu n'a plus ete trouve.
    var goneFolders: String
        get() = prefs.getString("goneFolders", "") ?: ""
        set(value) = prefs.edit().putString("goneFolders", value).apply()

    // Niveau de journal (ramene entre 1 et 4, 2 par defaut) et date de son reglage.
    var logLevel: Int
        get() = prefs.getInt("logLevel", 2).coerceIn(1, 4)
        set(value) = prefs.edit().putInt("logLevel", value).apply()
    var logLevelAt: Long
        get() = prefs.getLong("logLevelAt", 0L)
        set(value) = prefs.edit().putLong("logLevelAt", value).apply()

    // Propositions de renommage en attente de decision.
    var renameProposals: String
        get() = prefs.getString("renameProposals", "") ?: ""
        set(value) = prefs.edit().putString("renameProposals", value).apply()

    var goneDelay24: Boolean
        get() = prefs.getBoolean("goneDelay24", false)
        set(value) = prefs.edit().putBoolean("goneDelay24", value).apply()

    // Propositions de renommage deja declinees.
    var renameDeclined: String
        get() = prefs.getString("renameDeclined", "") ?: ""
        set(value) = prefs.edit().putString("renameDeclined", value).apply()

    var shareSrc: String
        get() = prefs.getString("shareSrc", "") ?: ""
        set(value) = prefs.edit().putString("shareSrc", value).apply()

    // Mode calme : plage quietFrom..quietTo en minutes depuis minuit (-1 = non definie).
    var quietMode: Boolean
        get() = prefs.getBoolean("quietMode", false)
        set(value) = prefs.edit().putBoolean("quietMode", value).apply()
    var quietFrom: Int            // Debut de la plage.
        get() = prefs.getInt("quietFrom", -1)
        set(value) = prefs.edit().putInt("quietFrom", value).apply()
    var quietTo: Int              // Fin de la plage (exclue).
        get() = prefs.getInt("quietTo", -1)
        set(value) = prefs.edit().putInt("quietTo", value).apply()
    // Vrai si le mode calme est actif maintenant ; sans plage valide, il l'est toute la journee.
    fun quietActive(): Boolean {
        if (!quietMode) return false

        val start = quietFrom
        val end = quietTo

        // A missing bound (-1) or an empty range (start == end) makes quiet mode apply all day.
        if (start < 0 || end < 0 || start == end) return true

        val calendar = Calendar.getInstance()
        // Heure locale en minutes depuis minuit.
        val now = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE)

        // With start 1320 (22:00) and end 420 (07:00), the range wraps past midnight: 23:30 (1410)
        // is quiet, 07:00 (420) is not.
        return if (start < end) {
            // The end is excluded: start 480 and end 1080 cover 08:00 through 17:59.
            now in start until end
        } else {
            // Plage passant minuit.
            now >= start || now < end
        }
    }
    // Interrupteur principal des envois automatiques : actif = niveau > 0 ; le reactiver
    // reprend le dernier niveau retenu.
    var autoSync: Boolean
        get() = syncLevel > 0
        set(value) { syncLevel = if (value) lastSyncLevel else 0 }

    // Compteur de chainage des jobs automatiques.
    var chainCount: Int get() = prefs.getInt("chainCount", 0)
        set(value) = prefs.edit().putInt("chainCount", value).apply()

    // Package du VPN retenu. Vide = aucun.
    var vpnPackage: String
        get() = prefs.getString("vpnPackage", "") ?: ""
        set(value) { prefs.edit().putString("vpnPackage", value).apply() }

    // Reduction des photos : plus grand cote en pixels.
    var reducedMaxSide: Int
        get() = prefs.getInt("reducedMaxSide", 1920)
        set(value) = prefs.edit().putInt("reducedMaxSide", value).apply()

    // Delai en minutes avant la reduction automatique.
    var autoDelayMinutes: Int
        get() = prefs.getInt("autoDelayMinutes", 0)
        set(value) = prefs.edit().putInt("autoDelayMinutes", value).apply()

    // Reduction des videos : plus grand cote en pixels.
    var reducedVideoSide: Int
        get() = prefs.getInt("reducedVideoSide", 720)
        set(value) = prefs.edit().putInt("reducedVideoSide", value).apply()

    // Qualite de reduction (JPEG).
    var reducedQuality: Int
        get() = prefs.getInt("reducedQuality", 80)
        set(value) = prefs.edit().putInt("reducedQuality", value).apply()

    // Trace du dernier declenchement automatique.
    var lastAutoSync: String
        get() = prefs.getString("lastAutoSync", "") ?: ""
        set(value) = prefs.edit().putString("lastAutoSync", value).apply()
}
