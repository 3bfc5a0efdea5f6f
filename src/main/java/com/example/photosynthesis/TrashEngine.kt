package com.example.photosynthesis

import android.content.Context
import java.io.IOException
import java.net.URLDecoder
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import javax.xml.parsers.DocumentBuilderFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Credentials
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.w3c.dom.Element

/**
 * Accès WebDAV au NAS : chemins, listings, MKCOL/MOVE/COPY, index des dates.
 *
 * Les appelants passent des segments LOGIQUES à [url] ; [physical] les range sur le NAS :
 * `<leaf>` → `<user>/<leaf>`, `_reduced|_thumbnails|_logs/…` → `<user>/…`,
 * `_Trash/…` → `_Trash/<user>/…`, `_rules/…` → `_System/_rules/…`,
 * `_out/<r>/…` → `Shared/<user>_vers_<r>/…`, `_in/<s>/…` → `Shared/<s>_vers_<user>/…`,
 * et une feuille reçue (premier segment = appareil d'un expéditeur, cf. shareSrc)
 * → `Shared/<expéditeur>_vers_<user>/<leaf>`.
 * [urlOfSegs] prend des segments PHYSIQUES depuis l'adresse de base.
 */
object TrashEngine {

    /** Client des requêtes courtes (listings, MKCOL, MOVE, petits fichiers). */
    val client: OkHttpClient = Http.client.newBuilder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .build()

    /** Client des opérations longues côté serveur (suppression ou déplacement d'arbres entiers). */
    val longClient: OkHttpClient = client.newBuilder()
        .readTimeout(30, TimeUnit.MINUTES)
        .writeTimeout(30, TimeUnit.MINUTES)
        .build()

    /** Valeur de l'en-tête Authorization (Basic). */
    fun auth(s: AppSettings): String = Credentials.basic(s.user, s.password)

    /** Nom d'un dossier sur le NAS : lettres, chiffres, espace, '-' et '_' seulement. */
    fun safeName(raw: String): String =
        raw.filter { it.isLetterOrDigit() || it == ' ' || it == '-' || it == '_' }.trim()

    /** Dossier de l'utilisateur sous le partage : le réglage, sinon l'identifiant NAS. */
    fun userDir(s: AppSettings): String = s.nasUserDir.trim().ifEmpty { safeName(s.user) }

    /** Segments physiques (depuis l'adresse de base) d'un chemin logique. */
    fun physical(s: AppSettings, vararg seg: String): List<String> {
        val segs = seg.flatMap { it.split('/') }.filter { it.isNotEmpty() }
        val me = userDir(s)
        val first = segs.firstOrNull() ?: return listOf(me).filter { it.isNotEmpty() }
        val rest = segs.drop(1)
        val out = when (first) {
            "_Trash" -> listOf("_Trash", me) + rest
            "_rules" -> listOf("_System", "_rules") + rest
            "_out" -> listOf("Shared", "${me}_vers_${rest.firstOrNull().orEmpty()}") + rest.drop(1)
            "_in" -> listOf("Shared", "${rest.firstOrNull().orEmpty()}_vers_$me") + rest.drop(1)
            else -> sharedInSender(s, first)?.let { listOf("Shared", "${it}_vers_$me") + segs }
                ?: (listOf(me) + segs)
        }
        return out.filter { it.isNotEmpty() }
    }

    /** Expéditeur d'une feuille reçue (son premier segment est un appareil connu par shareSrc). */
    private fun sharedInSender(s: AppSettings, device: String): String? {
        val src = s.shareSrc
        if (src.isBlank() || device.startsWith("_") && device != "_main" || device == s.deviceName) return null
        return try { JSONObject(src).optString(device, "").ifEmpty { null } } catch (_: Exception) { null }
    }

    /** URL d'un chemin logique (sans « / » final). */
    fun url(s: AppSettings, vararg seg: String): String = urlOfSegs(s, physical(s, *seg))

    /** URL d'un chemin physique, segments encodés un à un (sans « / » final). */
    fun urlOfSegs(s: AppSettings, segs: List<String>): String {
        val b = s.activeBaseUrl.trim().toHttpUrl().newBuilder()
        for (p in segs) b.addPathSegment(p)
        return b.build().toString().let { if (segs.isEmpty()) it.trimEnd('/') else it }
    }

    /** Chemin lisible (journal) d'un chemin logique. */
    fun path(s: AppSettings, vararg seg: String): String = physical(s, *seg).joinToString("/")

    /** Exécute la requête et rend son code HTTP ; une erreur réseau remonte en exception. */
    fun code(req: Request): Int {
        if (req.method != "GET" && req.method != "HEAD" && req.method != "PROPFIND") nasFilesCache = null
        return client.newCall(req).execute().use { it.code }
    }

    fun mkcol(url: String, auth: String): Int =
        code(Request.Builder().url(url).header("Authorization", auth).method("MKCOL", null).build())

    /** Crée chaque niveau manquant d'un chemin physique ; rend le code du dernier (201 créé, 405 existant). */
    fun mkcolSegs(s: AppSettings, auth: String, segs: List<String>): Int {
        var last = 405
        for (i in 1..segs.size) last = mkcol(urlOfSegs(s, segs.take(i)), auth)
        return last
    }

    /** Crée chaque niveau manquant d'un chemin logique. */
    fun mkcolPath(s: AppSettings, auth: String, vararg seg: String): Int = mkcolSegs(s, auth, physical(s, *seg))

    /** MOVE ; sans écrasement, un nom déjà pris répond 412. */
    fun move(src: String, dst: String, auth: String, overwrite: Boolean): Int = code(
        Request.Builder().url(src).header("Authorization", auth)
            .header("Destination", dst).header("Overwrite", if (overwrite) "T" else "F")
            .method("MOVE", null).build()
    )

    fun copy(src: String, dst: String, auth: String): Int = code(
        Request.Builder().url(src).header("Authorization", auth)
            .header("Destination", dst).method("COPY", null).build()
    )

    private const val PROPS = "<?xml version=\"1.0\" encoding=\"utf-8\"?><d:propfind xmlns:d=\"DAV:\"><d:prop>" +
        "<d:resourcetype/><d:getcontentlength/><d:getlastmodified/></d:prop></d:propfind>"

    /** Entrée d'un listing : nom, dossier ?, taille, date (ms). */
    private class Entry(val name: String, val isDir: Boolean, val size: Long, val mtime: Long)

    /** PROPFIND Depth 1 : (code, entrées hors le dossier lui-même, ou null si le code n'est pas 2xx). */
    private fun propfind(url: String, auth: String): Pair<Int, List<Entry>?> {
        val dirUrl = if (url.endsWith("/")) url else "$url/"
        val req = Request.Builder().url(dirUrl).header("Authorization", auth).header("Depth", "1")
            .method("PROPFIND", PROPS.toRequestBody("application/xml; charset=utf-8".toMediaType())).build()
        client.newCall(req).execute().use { r ->
            if (r.code !in 200..299) return r.code to null
            val self = r.request.url.pathSegments.filter { it.isNotEmpty() }
            val doc = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }
                .newDocumentBuilder().parse(r.body!!.byteStream())
            val responses = doc.getElementsByTagNameNS("DAV:", "response")
            val out = ArrayList<Entry>()
            for (i in 0 until responses.length) {
                val e = responses.item(i) as Element
                val href = text(e, "href") ?: continue
                val segs = (if (href.contains("://")) href.toHttpUrl().encodedPath else href.substringBefore('?'))
                    .split('/').filter { it.isNotEmpty() }
                    .map { URLDecoder.decode(it.replace("+", "%2B"), "UTF-8") }
                if (segs.isEmpty() || segs == self) continue
                val isDir = e.getElementsByTagNameNS("DAV:", "collection").length > 0
                val size = text(e, "getcontentlength")?.toLongOrNull() ?: 0L
                val mtime = text(e, "getlastmodified")?.let {
                    try { ZonedDateTime.parse(it, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli() }
                    catch (_: Exception) { 0L }
                } ?: 0L
                out.add(Entry(segs.last(), isDir, size, mtime))
            }
            return r.code to out
        }
    }

    private fun text(e: Element, tag: String): String? =
        e.getElementsByTagNameNS("DAV:", tag).item(0)?.textContent?.trim()

    /** (nom, dossier ?) des entrées d'un dossier ; null s'il ne se liste pas (absent, refusé). */
    fun listDir(url: String, auth: String): List<Pair<String, Boolean>>? =
        propfind(url, auth).second?.map { it.name to it.isDir }

    /** Idem, et remplit [meta] : nom → (taille, date ms) des fichiers. */
    fun listDir(url: String, auth: String, meta: HashMap<String, Pair<Long, Long>>): List<Pair<String, Boolean>>? =
        propfind(url, auth).second?.map {
            if (!it.isDir) meta[it.name] = it.size to it.mtime
            it.name to it.isDir
        }

    /** Noms que le NAS ou l'appli tiennent pour invisibles (@eaDir, #recycle, .phosy_dates.json…). */
    private fun hidden(name: String) = name.startsWith(".") || name.startsWith("@") || name.startsWith("#")

    /**
     * Parcours récursif de [root] (segments logiques) : (feuille relative à root, nom) de chaque
     * fichier visible. [exclude] écarte des dossiers du premier niveau. [metaOut] reçoit
     * "feuille/nom" → (taille, date ms) ; [emptyDirs] les dossiers sans aucun fichier en dessous.
     * Une racine absente donne une liste vide ; une racine refusée lève une IOException.
     */
    fun scan(
        s: AppSettings, auth: String, root: Array<String>, exclude: Set<String>,
        metaOut: HashMap<String, Pair<Long, Long>>? = null, emptyDirs: MutableList<String>? = null,
    ): List<Pair<String, String>> {
        val out = ArrayList<Pair<String, String>>()
        walk(url(s, *root), "", auth, exclude, out, metaOut, emptyDirs)
        return out
    }

    /** Rend true si un fichier visible se trouve sous ce dossier. */
    private fun walk(
        dirUrl: String, rel: String, auth: String, exclude: Set<String>, out: MutableList<Pair<String, String>>,
        metaOut: HashMap<String, Pair<Long, Long>>?, emptyDirs: MutableList<String>?,
    ): Boolean {
        val (code, items) = propfind(dirUrl, auth)
        if (items == null) {
            if (rel.isEmpty() && code != 404) throw IOException("HTTP $code")
            return true // illisible : jamais tenu pour vide
        }
        var hasFile = false
        for (e in items) {
            if (hidden(e.name)) continue
            if (e.isDir) {
                if (rel.isEmpty() && e.name in exclude) continue
                val sub = if (rel.isEmpty()) e.name else "$rel/${e.name}"
                val full = dirUrl.trimEnd('/') + "/" + e.name.toPathSegment()
                if (walk(full, sub, auth, exclude, out, metaOut, emptyDirs)) hasFile = true
                else emptyDirs?.add(sub)
            } else {
                hasFile = true
                out.add(rel to e.name)
                metaOut?.put("$rel/${e.name}", e.size to e.mtime)
            }
        }
        return hasFile
    }

    private fun String.toPathSegment(): String =
        "http://h/".toHttpUrl().newBuilder().addPathSegment(this).build().encodedPath.removePrefix("/")

    /**
     * Fichiers partagés avec moi : chaque `Shared/<expéditeur>_vers_<moi>/`, feuilles relatives
     * à ce dossier (elles commencent par l'appareil de l'expéditeur, noté dans shareSrc).
     */
    fun scanSharedIn(s: AppSettings, auth: String, metaOut: HashMap<String, Pair<Long, Long>>?): List<Pair<String, String>> {
        val me = userDir(s)
        val dirs = listDir(urlOfSegs(s, listOf("Shared")) + "/", auth) ?: return emptyList()
        val src = try { JSONObject(s.shareSrc.ifBlank { "{}" }) } catch (_: Exception) { JSONObject() }
        val before = src.toString()
        val out = ArrayList<Pair<String, String>>()
        for ((d, isDir) in dirs) {
            if (!isDir || !d.endsWith("_vers_$me")) continue
            val sender = d.removeSuffix("_vers_$me")
            if (sender.isEmpty() || sender == me) continue
            val files = ArrayList<Pair<String, String>>()
            walk(urlOfSegs(s, listOf("Shared", d)), "", auth, emptySet(), files, metaOut, null)
            for ((leaf, _) in files) {
                val dev = leaf.substringBefore('/')
                if (dev.isNotEmpty() && dev != s.deviceName) src.put(dev, sender)
            }
            out.addAll(files.filter { it.first.isNotEmpty() })
        }
        if (src.toString() != before) s.shareSrc = src.toString()
        return out
    }

    @Volatile
    private var emptyDirsSeen: List<String> = emptyList()

    /** Dossiers vides vus par le dernier parcours du NAS. */
    val lastEmptyDirs: List<String> get() = emptyDirsSeen

    fun setLastEmptyDirs(list: List<String>) { emptyDirsSeen = list.toList() }

    /** Nom dans la corbeille : `<yyyyMMdd>_<nom d'origine>`. */
    val nameRegex = Regex("^(\\d{8})_(.+)$")

    private val PHOTO_EXT = setOf("jpg", "jpeg", "png", "heic", "heif", "webp", "gif", "dng", "avif")
    private val VIDEO_EXT = setOf("mp4", "mov", "3gp", "3g2", "mkv", "webm", "avi", "m4v")

    fun isVideoName(name: String): Boolean = name.substringAfterLast('.', "").lowercase() in VIDEO_EXT

    fun isMedia(name: String): Boolean = !hidden(name) &&
        (isVideoName(name) || name.substringAfterLast('.', "").lowercase() in PHOTO_EXT)

    /** Vignette d'une source : `x.heic` → `x.heic.jpg`. */
    fun thumbName(name: String): String = "$name.jpg"

    /** Feuilles dont les dossiers `_thumbnails` sont déjà créés. */
    val thumbDirsReady: MutableSet<String> = HashSet()

    /** Index des dates par feuille lues récemment : feuille → (lu à, dates). */
    val datesCache: MutableMap<String, Pair<Long, Map<String, Long>>> = ConcurrentHashMap()

    /** `.phosy_dates.json` d'un dossier ; vide s'il n'existe pas encore, null s'il ne se lit pas. */
    fun readDates(s: AppSettings, auth: String, vararg parts: String): Map<String, Long>? {
        val req = Request.Builder().url(url(s, *parts, ".phosy_dates.json"))
            .header("Authorization", auth).get().build()
        client.newCall(req).execute().use { r ->
            if (r.code == 404) return emptyMap()
            if (!r.isSuccessful) return null
            val o = JSONObject(r.body?.string().orEmpty().ifBlank { "{}" })
            val m = HashMap<String, Long>()
            for (k in o.keys()) o.optLong(k, 0L).takeIf { it > 0 }?.let { m[k] = it }
            return m
        }
    }

    /** Ligne de détail du journal, texte pris dans les ressources. */
    fun logD(context: Context, tag: String, resId: Int, vararg args: Any?) {
        if (RunLog.isDetail(context)) RunLog.detail(context, tag, AppLocale.str(context, resId, *args.map { it ?: "" }.toTypedArray()))
    }

    /** Noms des réduites de [originalName] dans `_reduced/<leaf>/`. */
    fun reducedNamesFor(s: AppSettings, auth: String, leaf: String, originalName: String): List<String> {
        val base = originalName.substringBeforeLast('.')
        return listDir(url(s, "_reduced", leaf) + "/", auth).orEmpty()
            .filter { (n, dir) -> !dir && ReduceEngine.isReducedName(n) && ReduceEngine.originalBaseName(n) == base }
            .map { it.first }
    }

    fun deleteReducedFor(s: AppSettings, auth: String, leaf: String, name: String) {
        for (n in reducedNamesFor(s, auth, leaf, name)) {
            code(Request.Builder().url(url(s, "_reduced", leaf, n)).header("Authorization", auth).delete().build())
        }
    }

    fun moveReducedFor(s: AppSettings, auth: String, oldLeaf: String, newLeaf: String, name: String) {
        val names = reducedNamesFor(s, auth, oldLeaf, name)
        if (names.isEmpty()) return
        mkcolPath(s, auth, "_reduced", newLeaf)
        for (n in names) move(url(s, "_reduced", oldLeaf, n), url(s, "_reduced", newLeaf, n), auth, false)
    }

    /** Un fichier visible se trouve-t-il sous ce dossier (à toute profondeur) ? Illisible = oui. */
    fun hasFileDeep(s: AppSettings, auth: String, dirUrl: String): Boolean {
        val (code, items) = propfind(dirUrl, auth)
        if (items == null) return code != 404
        return items.any { e ->
            !hidden(e.name) && (!e.isDir || hasFileDeep(s, auth, dirUrl.trimEnd('/') + "/" + e.name.toPathSegment() + "/"))
        }
    }

    /** Résultat de [deleteEmptyDirs] : dossiers supprimés, et ceux refusés (avec le motif). */
    class EmptyDirsResult(val deleted: Int, val refused: List<String>)

    /** Résultat de [wipeNas]. */
    class WipeResult(val errors: List<String>, val done: Int, val absent: List<String>)

    @Volatile
    private var nasFilesCache: Triple<String, Long, List<Pair<String, String>>>? = null

    /** [listNasFiles], gardé une minute (une écriture par ce moteur l'oublie). */
    suspend fun listNasFilesCached(context: Context): List<Pair<String, String>> {
        val s = AppSettings(context)
        val key = s.activeBaseUrl + "|" + s.user + "|" + userDir(s) + "|" + s.deviceName
        val now = System.currentTimeMillis()
        nasFilesCache?.let { (k, at, l) -> if (k == key && now - at < 60_000L) return l }
        val l = listNasFiles(context)
        nasFilesCache = Triple(key, System.currentTimeMillis(), l)
        return l
    }

    /** Supprime pour de bon les entrées de la corbeille arrivées à échéance : (supprimées, échecs). */
    suspend fun purgeNow(context: Context): Pair<Int, Int> = withContext(Dispatchers.IO) {
        var deleted = 0
        var failed = 0
        for (e in list(context)) {
            if (e.daysLeft > 0) continue
            if (deleteForever(context, e) == null) deleted++ else failed++
        }
        deleted to failed
    }

    /** Recopie les dates des fichiers partagés [names] de [srcLeaf] dans `_out/<recipient>/<rel>`. */
    fun copyDatesToShared(context: Context, recipient: String, srcLeaf: String, rel: String, names: List<String>) {
        val src = copyDatesSource(AppSettings(context), srcLeaf) ?: return
        val entries = names.mapNotNull { n -> src[n]?.let { n to it } }.toMap()
        addDates(context, entries, arrayOf("_out", recipient, rel))
    }
}
