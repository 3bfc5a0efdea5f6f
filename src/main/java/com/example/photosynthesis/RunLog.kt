package com.example.photosynthesis

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * RunLog — journal d'exécution PERSISTANT.
 *
 * Écrit un fichier par JOUR (logs/YYYY-MM-DD.log), en ajout (append). Les fichiers de plus
 * de 30 jours sont purgés automatiquement. Export possible vers Téléchargements (TXT) et
 * envoi vers le NAS actif.
 *
 * Niveaux de log :
 *   1 = ERREURS seules (plantages, avertissements)
 *   2 = Standard (défaut)
 *   3 = DÉTAIL — aussi les lignes de détail (mémoire, décisions…)
 *   4 = TRACE — le moindre détail. Revient de lui-même à Standard au bout de 24 h
 *       (logLevelAt).
 *   Les erreurs et avertissements S'ÉCRIVENT TOUJOURS.
 */
object RunLog {
    @Volatile var appCtx: Context? = null
    // Niveau en cache (évite une lecture prefs à chaque ligne).
    @Volatile private var curLevel = -1
    /** Niveau de log effectif, lu en cache. */
    fun level(context: Context): Int {
        // Any positive cached value is returned as is, so the 24 h fallback is only checked in
        // refresh, which runs from bind or an explicit call.
        val c = curLevel
        if (c > 0) return c
        return refresh(context)
    }
    /** Relit le niveau (cache). Garde-fou : un niveau au-dessus de Standard maintenu
     *  depuis plus de 24 h revient seul à Standard. Renvoie le niveau effectif. */
    fun refresh(context: Context): Int {
        val s = AppSettings(context)
        var l = s.logLevel
        var reverted = false
        // For example, TRACE set by setLevel and still in place more than 24 h later is written
        // back as 2.
        if (l > 2 && System.currentTimeMillis() - s.logLevelAt > 24L * 3600_000L) {
            s.logLevel = 2; l = 2; reverted = true
        }
        curLevel = l
        // Drapeau lu par les boucles chaudes : zéro lecture prefs à l'intérieur des boucles.
        traceOn = l >= 4
        // Logged only after curLevel is set: add calls level(), which then reads the cache instead
        // of coming back here. At level 2 this INFO line is written.
        if (reverted) add(context, AppLocale.str(context, R.string.log_level_reverted), "INFO")
        return l
    }
    /** TRACE actif (niveau 4) — lu sans toucher aux prefs. */
    @Volatile
    var traceOn = false

    /** Change le niveau persistant (réglages). Horodate pour l'auto-retour Standard. */
    fun setLevel(context: Context, level: Int) {
        val s = AppSettings(context)
        s.logLevel = level
        s.logLevelAt = System.currentTimeMillis()
        // Cache and flag are updated at once, so the next add applies the new level without
        // reading prefs.
        curLevel = level
        traceOn = level >= 4
    }

    /** À appeler UNE fois depuis l'Application : lit le niveau ET installe le
     *  recueil des plantages. */
    fun bind(context: Context) {
        // Application context, so the singleton holds no Activity reference.
        appCtx = context.applicationContext
        refresh(context)
        hookCrashes(context)
    }

    /** Mémoire app → « 135 / 512 Mo » (utilisée / maximale). */
    fun memoryText(): String {
        val rt = Runtime.getRuntime()
        // Whole mebibytes, rounded down.
        val used = (rt.totalMemory() - rt.freeMemory()) / 1048576
        val max = rt.maxMemory() / 1048576
        return "mémoire $used / $max Mo"
    }

    /** Ligne mémoire DÉTAIL à un point donné. */
    fun memory(context: Context, where: String) =
        detail(context, "mémoire", "$where : ${memoryText()}")

    /** Capture les plantages : avant de laisser mourir le processus, écrit une ligne
     *  d'ERREUR explicite (type + message + fil + mémoire + début de trace). */
    @Volatile private var crashHooked = false
    private fun hookCrashes(context: Context) {
        // Guard against a second bind: a second hook would take this handler as previous and write
        // each crash twice.
        if (crashHooked) return
        crashHooked = true
        val app = context.applicationContext
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try {
                // At most 14 non-blank trace lines, then cut to 1800 characters, so the crash
                // stays a single bounded line.
                val trace = Log.getStackTraceString(throwable)
                    .lines().filter { it.isNotBlank() }.take(14)
                    .joinToString(" ⏎ ") { it.trim() }
                add(app, "[plantage] ${throwable.javaClass.simpleName} : " +
                    "${throwable.message ?: ""} (fil ${thread.name}, ${memoryText()}) " +
                    "⏎ ${trace.take(1800)}", "ERROR")
            } catch (_: Throwable) { /* échec dans le gestionnaire → rendre la main */ }
            // Runs after the try, even if writing failed, so the previous handler keeps its usual
            // end-of-process behaviour.
            previous?.uncaughtException(thread, throwable)
        }
    }
    /** Détails : écrits à partir du niveau 3. */
    fun isDetail(context: Context) = level(context) >= 3

    /**
     * Recreated on every call if the directory was removed.
     */
    private fun dir(context: Context): File =
        File(context.filesDir, "logs").apply { mkdirs() }

    /**
     * An unreadable directory gives an empty list. Sorting by name is date order.
     */
    private fun files(context: Context): List<File> =
        dir(context).listFiles { f -> f.name.endsWith(".log") }?.sortedBy { it.name }.orEmpty()

    /** Ajoute une ligne dans le fichier du jour (purge à 30 j). Ne lève jamais. */
    @Synchronized
    fun add(context: Context, line: String, level: String? = null) {
        try {
            val now = Date()
            // One file per day named after the local date; the time alone goes in each line.
            val f = File(dir(context), SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now) + ".log")
            // With no explicit level, a leading ⚠ means WARN; anything else is INFO.
            val lineLevel = level ?: if (line.startsWith("⚠")) "WARN" else "INFO"
            val cur = level(context)
            // Politique d'écriture selon le niveau (erreurs, avertissements : toujours).
            val wanted = when (lineLevel) {
                "INFO" -> cur >= 2
                "DETAIL" -> cur >= 3
                "TRACE" -> cur >= 4
                else -> true
            }
            if (!wanted) return
            // Plafond de taille du fichier du jour selon le niveau.
            val cap = when {
                cur >= 4 -> 8_000_000L
                cur >= 3 -> 4_000_000L
                else -> MAX_DAY_BYTES
            }
            // The size check runs before writing, so a file can pass the cap by one line. Once
            // past it, every line that day is dropped, errors included. Raising the level raises
            // the cap (1 MB, 4 MB at DETAIL, 8 MB at TRACE), and writing resumes.
            if (f.length() > cap) return
            // En-tête en COMMENTAIRES : chaque ligne de l'en-tête est préfixée de « # ».
            if (!f.exists()) f.appendText(
                header(context).lines().joinToString("\n") { "# $it" } + "\n"
            )
            // Newlines become spaces so each entry stays on one line; otherwise the next lines
            // would fail LINE and be read back as INFO. The ⚠ sign is dropped because the level
            // column already carries it.
            val clean = line.removePrefix("⚠").trimStart().replace('\n', ' ')
            // Horodatage HH:mm:ss ; la date est dans le NOM DE FICHIER.
            val stamp = SimpleDateFormat("HH:mm:ss", Locale.US).format(now)
            // Two spaces after the time match LINE in readDay. padEnd(5) plus two spaces gives
            // "WARN   text" and "ERROR  text", and readDay detects the level by its following
            // space. DETAIL, at six characters, is not padded.
            f.appendText("$stamp  ${lineLevel.padEnd(5)}  $clean\n")
            trimOld(context)
        } catch (_: Exception) { /* le journal ne doit jamais faire planter l'app */ }
    }

    fun tag(context: Context, tag: String, message: String) = add(context, "[$tag] $message", "INFO")
    fun warn(context: Context, tag: String, message: String) = add(context, "[$tag] $message", "WARN")
    fun error(context: Context, tag: String, message: String) = add(context, "[$tag] $message", "ERROR")
    /** Détail (niveau 3). */
    fun detail(context: Context, tag: String, message: String) = add(context, "[$tag] $message", "DETAIL")
    /** Volume maximal (niveau 4). */
    fun trace(context: Context, tag: String, message: String) = add(context, "[$tag] $message", "TRACE")

    /** Dates (jours) ayant un fichier, du plus récent au plus ancien. */
    fun days(context: Context): List<String> =
        files(context).map { it.name.removeSuffix(".log") }.reversed()

    /**
     * Lignes d'un jour, parsées. Ordre inverse au fichier : plus récent en haut,
     * lignes d'en-tête (HEAD) à la fin.
     */
    fun readDay(context: Context, day: String): List<Entry> {
        val f = File(dir(context), "$day.log")
        if (!f.exists()) return emptyList()
        val out = mutableListOf<Entry>()
        f.readLines().forEach { raw ->
            if (raw.isBlank()) return@forEach
            // Header lines are the ones add prefixed with "# ".
            if (raw.startsWith("# ")) { out.add(Entry("", "HEAD", raw.removePrefix("# "))); return@forEach }
            val m = LINE.find(raw)
            if (m == null) {
                // Ligne sans horodatage reconnu : gardée telle quelle en INFO.
                out.add(Entry("", "INFO", raw))
                return@forEach
            }
            val t = m.groupValues[1]; val body = m.groupValues[2]
            // Niveau reconnu en tête du corps de ligne.
            val lineLevel = listOf("INFO","WARN","ERROR","DETAIL","TRACE").firstOrNull { body.startsWith("$it ") || body == it }
            out.add(
                when {
                    lineLevel != null -> Entry(t, lineLevel, body.removePrefix(lineLevel).trimStart())
                    body.startsWith("⚠") -> Entry(t, "WARN", body.removePrefix("⚠").trimStart())
                    else -> Entry(t, "INFO", body)
                }
            )
        }
        // Newest body line first, header lines kept together at the end.
        return out.filter { it.level != "HEAD" }.reversed() + out.filter { it.level == "HEAD" }
    }

    /** Inverse l'ordre des LIGNES d'un fichier (corps en tête, en-tête gardé en queue). */
    private fun newestFirst(raw: String): String {
        val lines = raw.lines().filter { it.isNotBlank() }
        val head = lines.filter { it.startsWith("# ") }
        val body = lines.filter { !it.startsWith("# ") }.reversed()
        // Blank lines are dropped, and the result ends with a newline.
        return (body + head).joinToString("\n") + "\n"
    }

    /** Dernières entrées IMPORTANTES (avertissements/erreurs), plus récentes en premier. */
    fun recentImportant(context: Context, count: Int = 8): List<String> {
        val out = mutableListOf<String>()
        for (day in days(context)) {
            // For a name in the form yyyy-MM-dd, this gives "dd.MM".
            val dmm = day.substring(8, 10) + "." + day.substring(5, 7)
            for (e in readDay(context, day)) {
                if (e.level == "WARN" || e.level == "ERROR") {
                    out.add("$dmm ${e.time}  ${e.level.padEnd(5)}  ${e.text}")
                    if (out.size >= count) return out
                }
            }
        }
        return out
    }

    /** Formatage d'une taille en octets (sans contexte : unités françaises). */
    fun fmtBytes(bytes: Long, context: Context? = null): String {
        if (context == null) {
            return when {
                bytes >= 1_073_741_824L -> "%.1f Go".format(Locale.FRANCE, bytes / 1_073_741_824.0)
                bytes >= 1_048_576L -> "%.1f Mo".format(Locale.FRANCE, bytes / 1_048_576.0)
                // Binary thresholds with integer kilobytes: 1536 bytes gives "1 Ko", while 1.5 ×
                // 1048576 gives "1,5 Mo".
                bytes >= 1_024L -> "${bytes / 1_024} Ko"
                else -> "$bytes o"
            }
        }
        val loc = numLocale(context)
        return when {
            bytes >= 1_073_741_824L -> AppLocale.str(context, R.string.lnk_sz_gb, "%.1f".format(loc, bytes / 1_073_741_824.0))
            bytes >= 1_048_576L -> AppLocale.str(context, R.string.lnk_sz_mb, "%.1f".format(loc, bytes / 1_048_576.0))
            bytes >= 1_024L -> AppLocale.str(context, R.string.lnk_sz_kb, bytes / 1_024)
            else -> AppLocale.str(context, R.string.lnk_sz_b, bytes)
        }
    }

    /** Locale des NOMBRES décimaux : interface en EN → point (US) ; sinon virgule (FR). */
    private fun numLocale(context: Context): Locale =
        if (AppLocale.isEnglish(context)) Locale.US else Locale.FRANCE

    fun fmtDuration(ms: Long): String {
        // For example, 3 725 000 ms gives 3725 s, shown as "1 h 2 min"; seconds are dropped above
        // one hour.
        val s = ms / 1000
        return when {
            s < 60 -> "$s s"
            s < 3600 -> "${s / 60} min ${s % 60} s"
            else -> "${s / 3600} h ${(s % 3600) / 60} min"
        }
    }

    /** Réseau actif — Wi-Fi / Mobile / VPN / Ethernet */
    private fun netText(context: Context): String = try {
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        val net = cm.activeNetwork ?: return AppLocale.str(context, R.string.lnk_net_none)
        val caps = cm.getNetworkCapabilities(net) ?: return AppLocale.str(context, R.string.lnk_net_unknown)
        buildList {
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) add("Wi-Fi")
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) add(AppLocale.str(context, R.string.lnk_net_mobile))
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) add("VPN")
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) add("Ethernet")
        }.joinToString(" + ").ifEmpty { AppLocale.str(context, R.string.lnk_net_other) }
    } catch (_: Exception) {
        AppLocale.str(context, R.string.lnk_net_q)
    }

    /** État batterie — niveau, charge, température */
    private fun batteryText(context: Context): String = try {
        // A null receiver only returns the last sticky battery intent, without registering
        // anything.
        val i = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            ?: return AppLocale.str(context, R.string.lnk_bat_q)
        val level = i.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = i.getIntExtra(BatteryManager.EXTRA_SCALE, 100)
        val plugged = i.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0
        // The extra is in tenths of a degree: 312 gives 31.2 °C. The -1 default gives -0.1, which
        // is not above 0, so no temperature is shown.
        val temp = i.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1) / 10.0
        // Integer percentage: level 57 on scale 100 gives "57 %".
        val pct = if (level >= 0 && scale > 0) "${level * 100 / scale} %" else "?"
        val state = if (plugged) AppLocale.str(context, R.string.lnk_bat_plugged, pct) else AppLocale.str(context, R.string.lnk_bat, pct)
        state + (if (temp > 0) ", ${"%.1f".format(numLocale(context), temp)} °C" else "")
    } catch (_: Exception) {
        AppLocale.str(context, R.string.lnk_bat_q)
    }

    /** Instantané réseau / batterie / NAS actif / espace libre — une ligne */
    fun snapshot(context: Context): String {
        val s = AppSettings(context)
        val nas = when (s.activeNas) { 1 -> AppLocale.str(context, R.string.lnk_nas_primary); 2 -> AppLocale.str(context, R.string.lnk_nas_secondary); else -> AppLocale.str(context, R.string.lnk_nas_untested) }
        val free = try { fmtBytes(Environment.getDataDirectory().usableSpace, context) } catch (_: Exception) { "?" }
        return AppLocale.str(context, R.string.lnk_snapshot, netText(context), batteryText(context), nas, free)
    }

    /** En-tête du journal : build, appareil, réglages. */
    fun header(context: Context): String {
        val s = AppSettings(context)
        val rel = Build.VERSION.RELEASE; val api = Build.VERSION.SDK_INT
        val phone = "${android.os.Build.MANUFACTURER} ${android.os.Build.MODEL}"
        val devName = s.deviceName
        return "PhotoSynthesis — build 18.11.2026 13:25 · Android $rel (API $api) · $phone\n" +
        AppLocale.str(context, R.string.lnk_hdr_dev, devName.ifEmpty { AppLocale.str(context, R.string.lnk_main_dev) }, s.folders.size, yn(context, s.baseUrl2.isNotBlank())) + "\n" +
        AppLocale.str(context, R.string.lnk_hdr_settings, yn(context, s.wifiOnly), yn(context, s.requireCharging), yn(context, s.requireBattery20), yn(context, s.autoSync), s.autoDelayMinutes, yn(context, s.pregenThumbs), yn(context, s.thumbsLater), yn(context, s.folderView))
    }

    private fun yn(context: Context, b: Boolean) = if (b) AppLocale.str(context, R.string.lnk_yes) else AppLocale.str(context, R.string.lnk_no)

    /** Purge une fois par jour les fichiers de plus de 30 jours. */
    private fun trimOld(context: Context) {
        val sp = context.getSharedPreferences("photosynthesis_settings", Context.MODE_PRIVATE)
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        // At most one purge per calendar day, tracked in the settings prefs.
        if (sp.getString("logTrimDay", "") == today) return
        val cutoff = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(System.currentTimeMillis() - KEEP_DAYS * 86_400_000L))
        // Names are zero-padded yyyy-MM-dd in Locale.US, so string comparison follows date order;
        // the same holds for the remote cutoff and rawForDays.
        files(context).filter { it.name.removeSuffix(".log") < cutoff }.forEach { it.delete() }
        sp.edit().putString("logTrimDay", today).apply()
    }

    /** N dernières lignes, plus récentes en premier. */
    fun recent(context: Context, count: Int = 12): List<String> {
        val out = mutableListOf<String>()
        for (f in files(context).reversed()) {
            // Assumes every .log name is yyyy-MM-dd; a name shorter than 10 characters makes
            // substring throw. The result is "dd.MM".
            val dmm = f.name.removeSuffix(".log").substring(8, 10) + "." + f.name.removeSuffix(".log").substring(5, 7)
            for (li in f.readLines().filter { it.isNotBlank() }.reversed()) {
                out.add("$dmm $li"); if (out.size >= count) return out
            }
        }
        return out
    }

    /** Résumé affiché : nombre de fichiers, de lignes, et taille en Ko. */
    fun summary(context: Context): String {
        val fs = files(context)
        if (fs.isEmpty()) return AppLocale.str(context, R.string.lnk_sum_none)
        val lines = fs.sumOf { it.readLines().count { l -> l.isNotBlank() } }
        val bytes = fs.sumOf { it.length() }
        return AppLocale.str(context, R.string.lnk_sum, fs.size, lines, bytes / 1024)
    }

    /** Journal complet pour l'export : en-tête puis chaque jour, du plus récent au plus ancien. */
    private fun fullText(context: Context): String =
        header(context) + "\n\n" + files(context).reversed().joinToString("\n") {
            "=== " + it.name.removeSuffix(".log") + " ===\n" + newestFirst(it.readText())
        }

    /** Sous-ensemble du journal borné aux N derniers jours. */
    fun rawForDays(context: Context, days: Int): String {
        val cut = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            .format(Date(System.currentTimeMillis() - (days.coerceAtLeast(1) - 1) * 86_400_000L))
        return header(context) + "\n\n" + files(context).filter { it.name.removeSuffix(".log") >= cut }.reversed().joinToString("\n") {
            "=== " + it.name.removeSuffix(".log") + " ===\n" + newestFirst(it.readText())
        }
    }

    /** URI du TXT produit par le dernier export vers Téléchargements ; null s'il a échoué. */
    @Volatile
    var lastExportUri: Uri? = null

    /** Export vers Téléchargements (via MediaStore). */
    fun exportToDownloads(context: Context): String {
        lastExportUri = null
        return try {
            val devName = AppSettings(context).deviceName.ifEmpty { "appareil" }
            // The minute stamp gives a separate file for each export minute.
            val stamp = SimpleDateFormat("yyyyMMdd_HHmm", Locale.US).format(Date())
            val name = "PhotoSynthesis_journal_${devName}_$stamp.txt".replace(' ', '_')
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, name)
                put(MediaStore.MediaColumns.MIME_TYPE, "text/plain")
                put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
            }
            val uri = context.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                ?: return AppLocale.str(context, R.string.lnk_x_no_file)
            context.contentResolver.openOutputStream(uri)?.use { it.write(fullText(context).toByteArray()) }
            lastExportUri = uri
            AppLocale.str(context, R.string.lnk_x_saved, name)
        } catch (e: Exception) { AppLocale.str(context, R.string.lnk_x_fail, e.message ?: "") }
    }

    // ── Envoi auto vers le NAS actif ──────────────────────────────────────
    /**
     * Envoie les journaux modifiés vers le NAS actif (espace dédié par appareil), puis purge
     * au-delà de 30 j. N'envoie pas un fichier dont la taille n'a pas changé depuis le dernier envoi.
     * Throttle ~10 min sauf `force`. Renvoie un message d'erreur ou null.
     */
    suspend fun uploadToNas(context: Context, force: Boolean = false): String? {
        val sp = context.getSharedPreferences("photosynthesis_settings", Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        // The timestamp is saved only after all files are sent, so a failed pass is retried on the
        // next call without waiting 10 minutes.
        if (!force && now - sp.getLong("logUploadAt", 0L) < 10 * 60_000L) return null
        val device = AppSettings(context).deviceName.ifEmpty { "principal" }
        var firstErr: String? = null
        for (f in files(context)) {
            val key = "logLen_" + f.name
            // A daily file is only appended to, so an unchanged length means unchanged content.
            // The default -1 forces the first upload of every file.
            val len = f.length()
            if (sp.getLong(key, -1L) == len) continue
            // Sent newest first, like the export.
            val err = TrashEngine.putLog(context, device, f.name, newestFirst(f.readText()))
            // Stops at the first failure. Files already sent keep their recorded length (read
            // before the text, so lines added meanwhile are sent next time) and are not sent again.
            if (err == null) sp.edit().putLong(key, len).apply() else { firstErr = err; break }
        }
        if (firstErr != null) return firstErr
        sp.edit().putLong("logUploadAt", now).apply()
        // Purge des journaux distants au-delà de 30 j
        val cutoff = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(now - KEEP_DAYS * 86_400_000L))
        // Remote files follow the same 30-day rule as local ones.
        TrashEngine.listFiles(context, "_logs/$device").forEach { n ->
            if (n.endsWith(".log") && n.removeSuffix(".log") < cutoff) TrashEngine.deleteLog(context, device, n)
        }
        return null
    }

    private const val KEEP_DAYS = 30
    private const val MAX_DAY_BYTES = 1_000_000L
    private val LINE = Regex("""^(\d\d:\d\d:\d\d)  (.*)$""")

    class Entry(val time: String, val level: String, val text: String)
}
