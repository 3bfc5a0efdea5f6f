package com.example.photosynthesis

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.FileProvider
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.Locale
import org.json.JSONObject

/**
 * Anonymise le journal, localement.
 *
 * Remplace le mot de passe (s'il apparaît), les hôtes d'URL, les courriels, les adresses IPv4,
 * les noms connus (utilisateur, appareils, hôtes, dossiers des réglages, arborescence NAS mémorisée,
 * préfixe "<user>_vers_<dossier>") et, en mode renforcé, les noms de fichiers médias.
 * Chaque terme reçoit un code stable (« Dossier 1 », « Hôte 2 »…) : un même terme a le même code
 * partout, le journal reste donc corrélable sans révéler les noms.
 */
object LogAnonymizer {

    private val COMMON = setOf(
        "dcim", "pictures", "movies", "camera", "download", "downloads", "screenshots",
        "documents", "photosynthesis", "shared", "_trash", "_system", "_rules", "_thumbs", "_reduced",
        "music", "android", "data", "media", "storage", "emulated", "0"
    )
    private val IPV4 = Regex("\\b\\d{1,3}(?:\\.\\d{1,3}){3}\\b")
    private val EMAIL = Regex("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}")
    private val URL_HOST = Regex("(?i)\\b(https?://)([^/\\s:?#\"')]+)")
    private val VERS = Regex("([A-Za-z0-9._-]+)_vers_([A-Za-z0-9._-]+)")
    // Noms de fichiers médias : jetons sans espace ni séparateur de chemin, terminés par une
    // extension média connue (capturée en groupe 1 pour être conservée).
    private val MEDIA_FILE = Regex("(?i)[^\\s/\\\\\"'()<>:,;|]+\\.(jpe?g|png|heic|heif|webp|gif|bmp|dng|raw|mp4|mov|3gp|mkv|avi|webm|m4v)\\b")

    /**
     * Drops segments shorter than 3 characters and common names. Example: "DCIM/Camera/Vacances"
     * gives ["Vacances"].
     */
    private fun segments(path: String): List<String> = path.split('/', '\\')
        .map { it.trim() }.filter { it.length >= 3 && it.lowercase() !in COMMON }

    private fun hostOf(url: String) = try { Uri.parse(url.trim()).host } catch (e: Exception) { null }

    fun anonymize(context: Context, raw: String, strong: Boolean): String {
        val s = AppSettings(context)
        // A new Coder for each call means codes only match within one output. "Dossier 1" in two
        // exports may be different names.
        val coder = Coder()
        val terms = LinkedHashMap<String, String>() // terme (minuscules) -> type
        fun addTerm(v: String?, kind: String) {
            val t = (v ?: "").trim()
            // Terms are keyed in lower case and putIfAbsent keeps the first kind. The order of the
            // addTerm calls decides the label, so user names win over devices.
            if (t.length >= 3 && t.lowercase() !in COMMON) terms.putIfAbsent(t.lowercase(), kind)
        }
        addTerm(s.user, "Utilisateur")
        addTerm(s.nasUserDir, "Utilisateur")
        addTerm(s.deviceName, "Appareil")
        addTerm(hostOf(s.baseUrl), "Hôte"); addTerm(hostOf(s.baseUrl2), "Hôte")
        s.folders.forEach { f -> segments(f).forEach { addTerm(it, "Dossier") } }
        // Arborescence NAS mémorisée (SentDb) : le premier segment est l'appareil, les autres des dossiers.
        try {
            SentDb(context).allNasLeaves().values.filterNotNull().toSet().forEach { leaf ->
                val segs = segments(leaf)
                // A segment is tagged as a device only when it equals the first path segment after
                // leading and trailing slashes are removed.
                val first = leaf.trim('/').substringBefore('/')
                segs.forEach { seg -> if (seg == first) addTerm(seg, "Appareil") else addTerm(seg, "Dossier") }
            }
        } catch (e: Exception) { /* best-effort */ }
        // Réglage share_src : identifiant d'appareil -> nom d'utilisateur.
        try {
            val shareSrc = s.shareSrc
            JSONObject(if (shareSrc.isBlank()) "{}" else shareSrc).let { src ->
                val ks = src.keys()
                while (ks.hasNext()) { val k = ks.next(); addTerm(k, "Appareil"); addTerm(src.optString(k), "Utilisateur") }
            }
        } catch (e: Exception) { /* réglage absent/corrompu : rien à apprendre ici */ }
        try { RulesSync.cachedDevices(context).forEach { addTerm(it, "Appareil") } } catch (e: Exception) {}
        // Names are also learned from "x_vers_y" patterns in the log itself, so these are coded
        // even if no setting holds them.
        VERS.findAll(raw).forEach { addTerm(it.groupValues[1], "Utilisateur"); addTerm(it.groupValues[2], "Utilisateur") }
        // Ordre : mot de passe, hôtes d'URL, courriels, IP, puis les termes connus (longs d'abord).
        val pw = s.password
        // The password is replaced before the other passes, which could otherwise split it. The
        // 4-character minimum stops very short values from being replaced everywhere.
        var out = if (pw.length >= 4) raw.replace(pw, "[mot de passe]") else raw
        // Hosts that are IPv4 addresses are left here so the IP pass labels them "IP n". The
        // scheme is always kept.
        out = URL_HOST.replace(out) { m -> if (IPV4.matches(m.groupValues[2])) m.value else m.groupValues[1] + coder.code("Hôte", m.groupValues[2]) }
        out = EMAIL.replace(out) { coder.code("Courriel", it.value) }
        out = IPV4.replace(out) { coder.code("IP", it.value) }
        if (terms.isNotEmpty()) {
            // Longest terms come first so the alternation prefers a full term over a shorter term
            // it contains. Escaping makes each term match literally.
            val alt = terms.keys.sortedByDescending { it.length }.joinToString("|") { Regex.escape(it) }
            // A term does not match inside a longer run of letters or digits. "_" and "." are not
            // letters, so parts of "alice_vers_photos" still match.
            val rx = Regex("(?<![\\p{L}\\p{N}])(?:$alt)(?![\\p{L}\\p{N}])", RegexOption.IGNORE_CASE)
            out = rx.replace(out) { coder.code(terms[it.value.lowercase()] ?: "Nom", it.value) }
        }
        // Mode renforcé : nom de base des fichiers médias codé, extension gardée.
        if (strong) out = MEDIA_FILE.replace(out) {
            // The extension is lowercased, so "IMG_1.JPG" becomes "Fichier 1.jpg".
            val base = it.value.substringBeforeLast('.'); val ext = it.groupValues[1].lowercase()
            coder.code("Fichier", base) + "." + ext
        }
        return out
    }

    private fun fileName(context: Context, strong: Boolean, days: Int): String {
        // Locale.US keeps the timestamp in ASCII digits on every device locale.
        val stamp = SimpleDateFormat("yyyyMMdd_HHmm", Locale.US).format(Date())
        val lvl = if (strong) "renforce" else "standard"
        return "PhotoSynthesis_journal_anonyme_${lvl}_${days}j_$stamp.txt"
    }

    fun build(context: Context, days: Int, strong: Boolean): String {
        val lvl = if (strong) "renforcé" else "standard"
        return "# Journal anonymisé · niveau $lvl · $days dernier(s) jour(s)\n\n" +
            anonymize(context, RunLog.rawForDays(context, days), strong)
    }

    /** Enregistre le journal anonymisé dans Téléchargements (MediaStore) ; renvoie le message et l'URI (null en cas d'échec). */
    fun saveToDownloads(context: Context, days: Int, strong: Boolean): Pair<String, Uri?> {
        return try {
            val name = fileName(context, strong, days)
            val cv = ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME, name)
                put(MediaStore.Downloads.MIME_TYPE, "text/plain")
                put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
            }
            val uri = context.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv)
                ?: return AppLocale.str(context, R.string.lnk_x_no_file) to null
            context.contentResolver.openOutputStream(uri)?.use { it.write(build(context, days, strong).toByteArray()) }
            AppLocale.str(context, R.string.lnk_x_saved, name) to uri
        } catch (e: Exception) {
            AppLocale.str(context, R.string.lnk_x_fail, e.message ?: "") to null
        }
    }

    /** Intent de partage du journal anonymisé (fichier en cache, FileProvider). */
    fun shareIntent(context: Context, days: Int, strong: Boolean): Intent {
        val dir = File(context.cacheDir, "viewer").apply { mkdirs() }
        val f = File(dir, fileName(context, strong, days)).apply { writeText(build(context, days, strong)) }
        // The authority must match the FileProvider declared for the app, or getUriForFile throws.
        val uri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", f)
        return Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, f.name)
            // Lets the chosen app read the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }.let { Intent.createChooser(it, null) }
    }

    private class Coder {
        private val maps = HashMap<String, LinkedHashMap<String, Int>>()
        fun code(kind: String, key: String): String {
            val m = maps.getOrPut(kind) { LinkedHashMap() }
            val n = m.getOrPut(key.lowercase()) { m.size + 1 }
            return "$kind $n"
        }
    }
}
