package com.example.photosynthesis

import android.Manifest
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import android.provider.MediaStore
import androidx.core.content.ContextCompat
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.coroutineContext
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

object SyncEngine {

    // Шаг UI-ленты: t0/d0 — время и счётчик на старте шага, по ним экран оценивает темп.
    class Step(val done: Int, val total: Int, val name: String, val t0: Long, val d0: Int)

    private const val HOT_HEAVY_C = 40.0
    private const val HOT_STOP_C = 43.0
    private const val PENDING_CAP_BYTES = 100L * 1024 * 1024

    @Volatile
    var appCtx: Context? = null

    @Volatile
    private var autoRemovedRemote = 0

    private var guardAt = 0L
    private var guardHeavy = false
    private var guardResult: String? = null

    @Volatile
    var lastDeferred = 0

    @Volatile
    var moreWork = false

    @Volatile
    var powerPause = false

    @Volatile
    var receiving = false

    @Volatile
    private var recognizedMoves = 0

    @Volatile
    var workDone = 0

    internal val client = Http.client.newBuilder()
        .addInterceptor(NasLink.interceptor)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .build()

    private val collections: List<Uri> = listOf(
        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
    )

    val running = MutableStateFlow(false)
    val progress = MutableStateFlow("")
    val step = MutableStateFlow<Step?>(null)
    val lastResult = MutableStateFlow("")

    @Volatile
    var powerRetryMin = 15

    internal val pregenActive = AtomicBoolean(false)
    private val thumbReused = AtomicInteger(0)
    private val thumbFresh = AtomicInteger(0)
    private val lastRenames = CopyOnWriteArrayList<Pair<String, String>>()

    internal fun tr(context: Context, resId: Int, vararg args: Any?): String =
        AppLocale.str(context, resId, *args)

    /** [s] начинается с уже вшитого в движок текста (любой локали) — для is*-классификаторов. */
    private fun Context.startsWithRes(s: String, resId: Int): Boolean =
        NasLink.startsWithRes(this, s, resId)

    fun isPostponedOrPaused(context: Context, message: String) =
        context.startsWithRes(message, R.string.eng_postponed) || context.startsWithRes(message, R.string.eng_paused_until)

    fun isOriginalRestored(context: Context, message: String) = context.startsWithRes(message, R.string.eng_dl_restored)

    fun isUnreachableTestMessage(context: Context, message: String) = context.startsWithRes(message, R.string.eng_test_unreachable)
    fun mediaPermissions(): Array<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            arrayOf(
                Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.ACCESS_MEDIA_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS,
            )
        else
            arrayOf(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_MEDIA_LOCATION,
            )

    private fun isGranted(context: Context, permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    fun hasMediaPermission(context: Context): Boolean {
        // Storing the application context as a side effect keeps `appCtx` from holding an
        // Activity.
        appCtx = context.applicationContext
        // On API 33 and above, granular image and video grants replace READ_EXTERNAL_STORAGE. The
        // location and notification grants are not needed here.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            isGranted(context, Manifest.permission.READ_MEDIA_IMAGES) &&
                isGranted(context, Manifest.permission.READ_MEDIA_VIDEO)
        else
            isGranted(context, Manifest.permission.READ_EXTERNAL_STORAGE)
    }

    fun hasLocationPermission(context: Context): Boolean =
        isGranted(context, Manifest.permission.ACCESS_MEDIA_LOCATION)

    /** Все папки в телефоне, кроме тех, где мы СОЗДАЁМ подпапки распределения. */
    fun listFolders(context: Context): List<String> {
        // The sorted set removes paths shared by images and videos and keeps the list
        // alphabetical.
        val folders = sortedSetOf<String>()
        val cols = arrayOf(MediaStore.MediaColumns.RELATIVE_PATH)
        for (uri in collections) {
            context.contentResolver.query(uri, cols, null, null, null)?.use { c ->
                val idx = c.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)
                while (c.moveToNext()) {
                    val path = c.getString(idx) ?: continue
                    if (ReduceEngine.isManagedFolder(path)) continue
                    folders.add(path)
                }
            }
        }
        return folders.toList()
    }

    /** Условие передачи: почему сейчас нельзя (или null, если можно). */
    fun unmetCondition(context: Context, settings: AppSettings): String? {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = cm.getNetworkCapabilities(cm.activeNetwork)
        // `caps` is null when there is no active network. That case and a network without internet
        // both report no connection.
        if (caps == null || !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET))
            return tr(context, R.string.eng_cond_no_net)
        // The network checks come before the battery checks, so a network problem is the message
        // that gets reported.
        if (NasLink.wifiOnlyBlocks(context, caps))
            return tr(context, R.string.eng_cond_mobile)
        // A null receiver only reads the sticky battery intent and registers nothing.
        val battery = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val charging = battery?.let {
            val plugged = it.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0)
            // Any plug type (AC, USB or wireless) counts as charging. A missing intent counts as
            // not charging.
            plugged != 0
        } ?: false
        val level = battery?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = battery?.getIntExtra(BatteryManager.EXTRA_SCALE, 100) ?: 100
        // A missing battery intent or a negative level counts as 100 %, so unknown charge never
        // blocks a transfer. For example, level 45 and scale 50 give 90.
        val pct = if (level >= 0 && scale > 0) level * 100 / scale else 100
        if (settings.requireCharging && !charging) return tr(context, R.string.eng_cond_not_plugged)
        if (settings.requireBattery20 && pct <= 20) return tr(context, R.string.eng_cond_battery, pct)
        return null
    }

    /** Медиа из точных папок [folders] и из папок, начинающихся с [prefixes], от старых к новым. */
    fun listMedia(context: Context, folders: Set<String>, prefixes: List<String> = emptyList()): List<MediaItem> {
        // An empty selection would match every row in both collections, so an empty filter must
        // return nothing instead.
        if (folders.isEmpty() && prefixes.isEmpty()) return emptyList()
        val projection = arrayOf(
            "_id",
            "_display_name",
            "mime_type",
            "relative_path",
            "date_added",
            "datetaken",
            "_size",
            "date_modified",
        )
        val clauses = ArrayList<String>()
        val argList = ArrayList<String>()
        if (folders.isNotEmpty()) {
            clauses.add("relative_path IN (" + folders.joinToString(",") { "?" } + ")")
            argList.addAll(folders)
        }
        for (p in prefixes) {
            clauses.add("relative_path LIKE ?")
            // Any `%` in a prefix is removed before one trailing `%` is added, so each prefix
            // matches only paths that start with it.
            argList.add(p.replace("%", "") + "%")
        }
        val selection = clauses.joinToString(" OR ")
        val args = argList.toTypedArray()
        val useOriginal = hasLocationPermission(context)
        val items = ArrayList<MediaItem>()
        for (collection in collections) {
            // Sorting is per collection, so all images come before all videos and the combined
            // list is oldest-first only within each kind.
            context.contentResolver.query(collection, projection, selection, args, "date_added ASC")?.use { c ->
                val idCol = c.getColumnIndexOrThrow("_id")
                val nameCol = c.getColumnIndexOrThrow("_display_name")
                val mimeCol = c.getColumnIndexOrThrow("mime_type")
                val pathCol = c.getColumnIndexOrThrow("relative_path")
                val addedCol = c.getColumnIndexOrThrow("date_added")
                val takenCol = c.getColumnIndexOrThrow("datetaken")
                val sizeCol = c.getColumnIndexOrThrow("_size")
                val modifiedCol = c.getColumnIndexOrThrow("date_modified")
                while (c.moveToNext()) {
                    val id = c.getLong(idCol)
                    val contentUri = ContentUris.withAppendedId(collection, id)
                    // Without ACCESS_MEDIA_LOCATION the plain URI is used, because the original
                    // version of a file cannot be opened without that permission.
                    val readUri = if (useOriginal) MediaStore.setRequireOriginal(contentUri) else contentUri
                    val name = c.getString(nameCol) ?: "media_$id"
                    val mime = c.getString(mimeCol) ?: "application/octet-stream"
                    val path = c.getString(pathCol) ?: ""
                    // Whether an item is a video comes from the collection it was read from, not
                    // from its MIME type.
                    val isVideo = collection == MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    val dateAdded = c.getLong(addedCol)
                    // datetaken в мс; иначе date_modified, затем date_added (оба в секундах)
                    val takenMs = c.getLong(takenCol).takeIf { it > 0L }
                        ?: c.getLong(modifiedCol).takeIf { it > 0L }?.let { it * 1000L }
                        ?: (c.getLong(addedCol) * 1000L)
                    val size = c.getLong(sizeCol)
                    items.add(MediaItem(id, name, mime, path, readUri, contentUri, isVideo, dateAdded, takenMs, size))
                }
            }
        }
        return items
    }

    fun setStep(done: Int, total: Int, name: String) {
        val old = step.value
        // новый шаг (или счётчик пошёл назад) — отсчёт темпа начинается заново
        val reset = old == null || old.total != total || done < old.done
        step.value = Step(
            done,
            total,
            name,
            if (reset) System.currentTimeMillis() else old!!.t0,
            if (reset) done - 1 else old!!.d0,
        )
    }

    fun isQuiet(context: Context, message: String): Boolean =
        context.startsWithRes(message, R.string.eng_nothing_new) || isPostponedOrPaused(context, message) ||
            context.startsWithRes(message, R.string.eng_busy) ||
            context.startsWithRes(message, R.string.eng_cannot_reach) ||
            NasLink.isWaiting(context, message) || NasLink.isPaused(context, message)

    /** Planifie les synchros automatiques (périodique et déclencheur photo). */
    fun schedule(context: Context) = SyncScheduler.update(context)

    /** « Synchroniser maintenant » depuis un simple clic : la synchro part en tâche de fond. */
    fun syncNow(context: Context) = SyncScheduler.startManual(context)

    // Une synchro automatique attend [delaySeconds] après l'ajout d'un média, respecte la pause et
    // les conditions ; celle demandée par l'utilisateur passe outre, comme son travail sans contraintes.
    suspend fun syncNow(
        context: Context,
        delaySeconds: Long = 0L,
        autoRun: Boolean = false,
        onProgress: (String) -> Unit,
    ): String = withContext(Dispatchers.IO) {
        runSync(context, autoRun, !autoRun, delaySeconds, onProgress)
    }

    /** Lien d'un réduit vers son original : (uri du réduit, feuille NAS, nom de l'original). */
    internal suspend fun resolveOriginal(context: Context, reduced: MediaItem): Triple<String, String, String>? =
        resolveOriginal(SentDb(context), reduced)

    /**
     * Rapatrie du NAS l'original d'un réduit dans son dossier, puis écarte le réduit (celui qui
     * attend la confirmation de l'utilisateur va dans [leftovers]). Succès : [isOriginalRestored].
     */
    suspend fun downloadOriginal(context: Context, reduced: MediaItem, leftovers: MutableList<Uri>? = null): String {
        val (uri, leaf, name) = resolveOriginal(context, reduced)
            ?: return tr(context, R.string.eng_dl_orig_missing, reduced.name)
        val err = downloadFromNas(context, leaf, name, null)
        if (err != null) return err
        ReduceEngine.discard(context, listOf(Uri.parse(uri))).let { leftovers?.addAll(it) }
        return tr(context, R.string.eng_dl_restored, name)
    }

    /** Un média a besoin d'une entrée dans l'index des dates dès que sa date de prise est connue. */
    fun needsDateEntry(context: Context, item: MediaItem): Boolean = item.dateTaken > 0

    /**
     * Одна синхронизация: условия, NAS, медиа выбранных папок, правила папок для новых, отправка
     * каждого неотправленного оригинала в его лист (даты съёмки — в .phosy_dates.json), затем
     * фазы postSync. Возвращает итог: первая строка — главное.
     */
    internal suspend fun runSync(
        context: Context,
        respectPause: Boolean,
        ignoreConditions: Boolean,
        minAgeSeconds: Long,
        onProgress: (String) -> Unit,
    ): String {
        // Одна синхронизация за раз.
        if (!running.compareAndSet(false, true)) return tr(context, R.string.eng_busy)
        appCtx = context.applicationContext
        moreWork = false; workDone = 0; lastDeferred = 0; heavySkipped = 0; powerPause = false
        val settings = AppSettings(context)
        try {
            if (respectPause && settings.pausedUntil > System.currentTimeMillis()) {
                val until = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(settings.pausedUntil))
                return tr(context, R.string.eng_paused_until, until)
            }
            if (!ignoreConditions) {
                unmetCondition(context, settings)?.let { return tr(context, R.string.eng_postponed, it) }
                powerGuard(context, settings, heavy = false)?.let { return tr(context, R.string.eng_postponed_power, it) }
            }
            if (!NasLink.resolve(context)) {
                RunLog.warn(context, "NAS", tr(context,
                    if (settings.baseUrl2.isNotBlank()) R.string.eng_log_no_addr_both else R.string.eng_log_no_addr))
                return waitingMessage(context, settings)
            }
            RunLog.tag(context, "NAS", tr(context, R.string.eng_log_addr_ok, settings.activeNas))
            NasLink.beginGuard()
            try {
                return uploadAndPost(context, settings, minAgeSeconds, onProgress)
            } catch (e: NasLostException) {
                // Le NAS a disparu en cours de route : ce qui est envoyé est noté, le reste attend.
                RunLog.warn(context, "NAS", tr(context, R.string.eng_log_conn_lost))
                return waitingMessage(context, settings)
            } finally {
                NasLink.endGuard()
            }
        } finally {
            step.value = null
            running.value = false
        }
    }

    private suspend fun uploadAndPost(
        context: Context, settings: AppSettings, minAgeSeconds: Long, onProgress: (String) -> Unit,
    ): String {
        val db = SentDb(context)
        // Réinstallation : règles, état et liens repris du NAS avant tout nouvel envoi.
        try { ReinstallState.restoreIfFresh(context, db) } catch (e: CancellationException) { throw e } catch (_: Exception) {}
        try { ReinstallRelink.runIfPending(context) } catch (e: CancellationException) { throw e } catch (_: Exception) {}
        val folders = settings.folders.filter { !ReduceEngine.isManagedFolder(it) }.toSet()
        val photos = listMedia(context, folders).filterNot { ReduceEngine.isReducedItem(it) }
        recognizedMoves += recognizeMoved(context, db, photos)
        FolderPolicy.applyToNew(context, db, photos)
        val sent = db.allSentIds()
        val statuses = db.allStatuses()
        // Ajouté depuis moins de [minAgeSeconds] : attend la prochaine passe.
        val newest = System.currentTimeMillis() / 1000L - minAgeSeconds
        val todo = ArrayList<MediaItem>()
        for (p in photos) {
            if (p.id in sent || statuses[p.id] == "LOCAL_ONLY") continue
            if (minAgeSeconds > 0 && p.dateAdded > newest) { lastDeferred++; continue }
            todo.add(p)
        }
        val tag = tr(context, R.string.eng_tag_envoi)
        RunLog.tag(context, tag, tr(context, R.string.eng_log_scan, photos.size, folders.size, todo.size))
        if (lastDeferred > 0) RunLog.tag(context, tag, tr(context, R.string.eng_log_scan_deferred, lastDeferred, minAgeSeconds / 60))

        val auth = TrashEngine.auth(settings)
        val leavesReady = HashSet<String>()
        val pendingDates = HashMap<String, HashMap<String, Long>>()
        var done = 0; var failed = 0; var bytes = 0L
        val t0 = System.currentTimeMillis()
        try {
            for ((i, item) in todo.withIndex()) {
                currentCoroutineContext().ensureActive()
                setStep(i + 1, todo.size, item.name)
                onProgress(tr(context, R.string.eng_prog_upload, i + 1, todo.size, item.name))
                val leaf = nasLeafOf(context, item.folder)
                val err = try {
                    uploadOne(context, settings, auth, item, leaf, leavesReady)
                } catch (e: IOException) {
                    tr(context, R.string.eng_net_error_reason, e.message ?: e.javaClass.simpleName)
                }
                if (err != null) {
                    failed++
                    db.recordFailure(item.id, item.name, item.folder, err)
                    RunLog.warn(context, tr(context, R.string.eng_tag_echec), "${item.name} : $err")
                    continue
                }
                db.markSent(item.id, item.name, item.folder, leaf, item.size, item.dateTaken)
                done++; workDone++; bytes += item.size
                if (needsDateEntry(context, item)) pendingDates.getOrPut(leaf) { HashMap() }[item.name] = item.dateTaken
                if (!settings.thumbsLater) makeAndPutThumb(context, db, item, leaf, item)
            }
        } finally {
            // Les dates des fichiers envoyés partent même si la passe s'arrête.
            flushPendingDates(pendingDates, context)
            if (done > 0) RunLog.tag(context, tag, tr(context, R.string.eng_log_upload_done, done,
                RunLog.fmtBytes(bytes, context), RunLog.fmtDuration(System.currentTimeMillis() - t0)))
        }
        db.pruneFailures(photos.map { it.id }.toSet())

        try { detectRenamedFolders(context, db) } catch (e: CancellationException) { throw e } catch (_: Exception) {}
        try { cleanGoneFolders(context, db) } catch (e: CancellationException) { throw e } catch (_: Exception) {}
        Favorites.sync(context)
        val post = postSync(context, db, photos, onProgress)

        var head = if (done == 0 && failed == 0) tr(context, R.string.eng_nothing_new) else tr(context, R.string.eng_done, done)
        if (failed > 0) head += " " + tr(context, R.string.eng_sent_failed, failed)
        return if (post.isEmpty()) head else head + "\n" + post
    }

    /** PUT d'un original dans sa feuille NAS ; null si réussi, sinon la raison. */
    private fun uploadOne(
        context: Context, s: AppSettings, auth: String, item: MediaItem, leaf: String, leavesReady: MutableSet<String>,
    ): String? {
        if (leaf !in leavesReady) {
            val c = TrashEngine.mkcolPath(s, auth, leaf)
            if (c !in 200..299 && c != 405) {
                RunLog.warn(context, tr(context, R.string.eng_tag_envoi), tr(context, R.string.eng_log_mkcol_refused, leaf, c))
                return tr(context, R.string.eng_mkcol_failed, c)
            }
            leavesReady.add(leaf)
        }
        // Taille réelle du fichier, comme la compare checkOnNas.
        val size = context.contentResolver.openAssetFileDescriptor(item.uri, "r")?.use { it.length }
            ?.takeIf { it > 0 } ?: item.size
        // Déjà sur le NAS avec la même taille (données effacées sans relien) : adopté, pas renvoyé.
        val url = TrashEngine.url(s, leaf, item.name)
        if (ReinstallGuard.sameOnNas(context, url, size)) return null
        val req = Request.Builder()
            .url(url)
            .header("Authorization", auth)
            .put(UploadRequestBody(item, size, context.contentResolver))
            .build()
        return client.newCall(req).execute().use { r -> if (r.isSuccessful) null else explainCode(context, r.code) }
    }


    // ---- Uygulama içi güç özeti

    /**
     * Yedekleme işlerinin başlamadan önce gücü denetler; engel varsa insan okunur neden döner, yoksa null.
     */
    // Sonuç aynı `heavy` değeri için 10 sn boyunca süreç içinde önbellekte tutulur.

    fun powerGuard(context: Context, settings: AppSettings, heavy: Boolean): String? {
        val now = System.currentTimeMillis()
        // A cached answer is reused for 10 s only if `heavy` matches; a call with the other
        // `heavy` value recomputes and replaces the cache.
        if (now - guardAt < 10_000L && guardHeavy == heavy) return guardResult
        // Registering with a null receiver just reads the sticky battery intent and registers
        // nothing.
        val i = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val level = i?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = i?.getIntExtra(BatteryManager.EXTRA_SCALE, 100) ?: 100
        val plugged = (i?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0) != 0
        // Pil bilgisi okunamazsa yüzde 100 sayılır.
        val percent = if (level >= 0 && scale > 0) level * 100 / scale else 100
        // "temperature" onda bir °C cinsinden gelir.
        val tempC = (i?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1) ?: -1) / 10.0
        val thermal = try {
            // Any failure reading the thermal status counts as 0, which never blocks.
            context.getSystemService(PowerManager::class.java)?.currentThermalStatus ?: 0
        } catch (e: Exception) {
            0
        }
        // The threshold is 25% when `requireBattery20` is set and 15% otherwise. Both are
        // inclusive and apply only off the charger.
        val minPercent = if (settings.requireBattery20) 25 else 15
        // The first matching branch wins, so the low-battery reason hides the heat reasons. Heavy
        // jobs also need 50% off the charger and below 40 °C.
        val reason = when {
            !plugged && percent <= minPercent -> tr(context, R.string.eng_pg_battery, percent)
            tempC >= HOT_STOP_C -> tr(context, R.string.eng_pg_hot, "%.0f".format(tempC))
            thermal >= PowerManager.THERMAL_STATUS_SEVERE -> tr(context, R.string.eng_pg_thermal)
            heavy && !plugged && percent < 50 -> tr(context, R.string.eng_pg_heavy_power, percent)
            heavy && tempC >= HOT_HEAVY_C -> tr(context, R.string.eng_pg_heavy_hot, "%.0f".format(tempC))
            else -> null
        }
        // A null result is cached too, so "no obstacle" also holds for 10 s.
        guardAt = now
        guardHeavy = heavy
        guardResult = reason
        return reason
    }

    // ---- Vinyet önceden üretim durumu
    // boolean değil String: saatli olay notu ("29.06 21:15 : 12 vinyet üretildi." gibi), aşağıda dolar.
    val pregenStatus = MutableStateFlow("")

    internal fun pregenNote(context: Context, text: String, error: Boolean = false) {
        // `error`: satırı uyarı seviyesinde loglar; aksi halde normal etiketle yazar.
        val tag = tr(context, R.string.eng_tag_vignettes)
        if (error) RunLog.warn(context, tag, tr(context, R.string.eng_log_pregen, text))
        else RunLog.tag(context, tag, tr(context, R.string.eng_log_pregen, text))
        // A new formatter is made on each call because `SimpleDateFormat` isn't thread-safe.
        val ts = SimpleDateFormat("dd.MM HH:mm", Locale.getDefault()).format(Date())
        val line = "$ts : $text"
        pregenStatus.value = line
        // Son durumu kalıcı tut ki canlı değer boşken de okunabilsin.
        context.getSharedPreferences("photosynthesis_settings", Context.MODE_PRIVATE)
            .edit().putString("pregenLast", line).apply()
    }

    fun lastPregenStatus(context: Context): String {
        val live = pregenStatus.value
        // After a process restart the flow starts empty, so the saved line is used.
        if (live.isNotEmpty()) return live
        return context.getSharedPreferences("photosynthesis_settings", Context.MODE_PRIVATE)
            .getString("pregenLast", "") ?: ""
    }

    // ---- Önceden üretilen vinyetin diskteki yeri
    internal fun pendingThumbDir(context: Context): File = File(context.filesDir, "thumbs_pending").apply { mkdirs() }

    /** @return (dosya adedi, toplam bekleyen bayt) */
    fun pendingThumbStats(context: Context): Pair<Int, Long> {
        // A directory that can't be listed counts as (0, 0).
        val files = pendingThumbDir(context).listFiles() ?: return 0 to 0L
        return files.size to files.sumOf { it.length() }
    }

    // Bekleyen vinyetler için üst sınır: 100 MB.
    fun pendingThumbCap(): Long = PENDING_CAP_BYTES

    fun pendingThumbFile(context: Context, mediaId: Long): File =
        File(pendingThumbDir(context), "$mediaId.jpg")

    // ---- Vinyet önceden üretim motoru
    // Şarjdayken ya da pil en az %50 iken üretime izin verir; pil bilgisi yoksa vermez.
    internal fun batteryOkForPregen(context: Context): Boolean {
        val i = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)) ?: return false
        val level = i.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = i.getIntExtra(BatteryManager.EXTRA_SCALE, 100)
        val plugged = i.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0
        // Unlike `powerGuard`, unreadable battery data counts as 0% here, so pregeneration is
        // refused.
        val percent = if (level >= 0 && scale > 0) level * 100 / scale else 0
        return plugged || percent >= 50
    }

    /**
     * Any code not listed here falls through to the generic refusal message.
     */
    fun explainCode(context: Context, code: Int): String = when (code) {
        401, 403 -> tr(context, R.string.eng_code_denied, code)
        413 -> tr(context, R.string.eng_code_413)
        423 -> tr(context, R.string.eng_code_423)
        507 -> tr(context, R.string.eng_code_507)
        404, 409 -> tr(context, R.string.eng_code_notfound, code)
        500, 502, 503 -> tr(context, R.string.eng_code_temp, code)
        else -> tr(context, R.string.eng_code_refused, code)
    }



    suspend fun detectRenamedFolders(context: Context, db: SentDb): Int {
        val settings = AppSettings(context)
        val folders = settings.folders
            .filter { !ReduceEngine.isManagedFolder(it) }
            .sorted()
        if (folders.isEmpty()) return 0
        val sentRows = db.allSentRows()
        if (sentRows.isEmpty()) return 0

        val stateFolders = db.allSentFolders()
        val updates = db.allStatuses()

        val sentIds = sentRows.mapTo(HashSet()) { it.id }
        val localOnlyIds = db.idsWithStatus("LOCAL_ONLY")
        val allPolicies = db.allPolicies()
        val seenInGlobal = HashSet<Long>()

        var created = 0
        val nasOnlyDoneIds = db.nasOnlyDone()
        for (folder in folders) {
            currentCoroutineContext().ensureActive()
            val folderNorm = FolderPolicy.norm(folder)
            val folderRows = sentRows.filter {
                stateFolders[it.id]?.let { f -> FolderPolicy.norm(f) == folderNorm } == true &&
                    it.id !in nasOnlyDoneIds
            }
            if (folderRows.isEmpty()) {
                if (RenameProposals.list(settings).any { it.old == folder }) {
                    RenameProposals.remove(settings, folder)
                }
                continue
            }

            val liveHere = listMedia(context, setOf(folder))
            if (liveHere.isNotEmpty()) {
                if (RenameProposals.list(settings).any { it.old == folder }) {
                    RenameProposals.remove(settings, folder)
                }
                continue
            }

            // Si toda la carpeta vacía ya fue migrada a NAS, no es rename.
            val transferred = setOf("NAS_READY", "NAS_DELETE", "NAS_REDUCE", "NAS_TRASHED")
            if (folderRows.all { updates[it.id] in transferred }) {
                continue
            }

            // No recuperar carpetas cuya policy las migra a NAS/eliminación (rename no aplica).
            val policy = FolderPolicy.effective(allPolicies, folder)?.mode
            if (policy == "NAS_DELETE" || policy == "NAS_REDUCE") {
                RenameProposals.remove(settings, folder)
                continue
            }
            if (RenameProposals.ignored(settings).contains(folderNorm)) {
                RenameProposals.remove(settings, folder)
                continue
            }

            // Match por id (cheap path) O por (name, size) como fallback de integridad.
            // Construimos global UNA SOLA VEZ por carpeta usando solo los nombres de SU folderRows.
            val namesInFolder = folderRows.map { it.name }.distinct()
            val global = ArrayList<MediaItem>()
            for (chunk in namesInFolder.chunked(100)) {
                for (uri in collections) {
                    val proj = arrayOf(
                        MediaStore.MediaColumns._ID,
                        MediaStore.MediaColumns.DISPLAY_NAME,
                        MediaStore.MediaColumns.RELATIVE_PATH,
                        MediaStore.MediaColumns.DATE_ADDED,
                        MediaStore.MediaColumns.DATE_TAKEN,
                        MediaStore.MediaColumns.SIZE
                    )
                    val selection = "${MediaStore.MediaColumns.DISPLAY_NAME} IN (${chunk.joinToString(",") { "?" }})"
                    context.contentResolver.query(uri, proj, selection, chunk.toTypedArray(), null)?.use { c ->
                        // Columnas leídas por posición según el orden de proj.
                        while (c.moveToNext()) {
                            val id = c.getLong(0)
                            val name = c.getString(1) ?: ""
                            val path = c.getString(2) ?: ""
                            val date = c.getLong(3)
                            val taken = c.getLong(4).takeIf { it > 0 } ?: (date * 1000L)
                            global.add(
                                MediaItem(
                                    id, name, "", path,
                                    Uri.EMPTY, Uri.EMPTY,
                                    uri == MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                    date, taken,
                                    c.getLong(5)
                                )
                            )
                        }
                    }
                }
            }
            val byName = global.groupBy { it.name }
            global.forEach { seenInGlobal.add(it.id) }

            // Voto: cada fila vota como mucho por la carpeta donde aparece su archivo.
            val votes = HashMap<String, Int>()
            for (sentRow in folderRows) {
                val candidates = byName[sentRow.name] ?: emptyList()
                val matches = candidates.filter {
                    it.folder.isNotEmpty() &&
                        FolderPolicy.norm(it.folder) != folderNorm &&
                        !ReduceEngine.isManagedFolder(it.folder)
                }
                // 1) match por id (basta — el LONG id es único)
                var winner = matches.firstOrNull { it.id == sentRow.id }
                // 2) fallback nombre+tamaño SOLO si NO se vio en global por id (id removido):
                if (winner == null) {
                    winner = matches.filter {
                        sentRow.id !in seenInGlobal &&
                            (sentRow.size <= 0 || it.size == sentRow.size) &&
                            it.id !in sentIds &&
                            it.id !in localOnlyIds
                    }.singleOrNull()
                }
                val finalWinner = winner ?: continue
                votes[finalWinner.folder] = (votes[finalWinner.folder] ?: 0) + 1
            }

            val top = votes.maxByOrNull { it.value }
            val pr = RenameProposals.Proposal(folder, top?.key ?: "", top?.value ?: 0, folderRows.size, System.currentTimeMillis())
            if (RenameProposals.add(settings, pr)) {
                RunLog.tag(context, tr(context, R.string.eng_tag_move),
                    tr(context, R.string.eng_log_gone_asked, folderNorm, folderRows.size, top?.key?.trim('/') ?: "-", top?.value ?: 0))
                lastRenames.add(Pair(folder.trim('/'), top?.key ?: ""))
                created++
            }
        }
        return created
    }



    suspend fun applyFolderRename(context: Context, old: String, newFolder: String): Boolean =
        withContext(Dispatchers.IO) { applyFolderRenameWork(context, old, newFolder) }

    suspend fun forgetGoneFolder(context: Context, old: String, deleteOnNas: Boolean): String =
        withContext(Dispatchers.IO) { forgetGoneFolderWork(context, old, deleteOnNas) }

    /**
     * Aizmirst mapes, kuras ierīcē vairs nav atrodamas. Mape vispirms tiek atzīmēta kā pazudusi,
     * un tiek aizmirsta tikai tad, ja tā joprojām ir pazudusi pēc septiņām dienām.
     * Atgriež aizmirsto mapju skaitu.
     */
    internal suspend fun cleanGoneFolders(context: Context, db: SentDb): Int {
        val settings = AppSettings(context)
        // Managed folders are never forgotten here.
        val selected = settings.folders.filter { !ReduceEngine.isManagedFolder(it) }
        if (selected.isEmpty()) return 0
        // An unreadable mark string starts over with no marks.
        val marks = try {
            JSONObject(settings.goneFolders.ifBlank { "{}" })
        } catch (e: Exception) {
            JSONObject()
        }
        val folderOf = db.allSentFolders()
        val now = System.currentTimeMillis()
        var removed = 0
        var dirty = false
        for (f in selected) {
            currentCoroutineContext().ensureActive()
            val key = FolderPolicy.norm(f)
            var gone = listMedia(context, setOf(f)).isEmpty()
            if (gone) {
                // Mape ir tukša, bet kāds no tās nosūtītajiem failiem var vēl būt MediaStore citur.
                val ids = folderOf.filter { FolderPolicy.norm(it.value) == key }.keys.toList()
                // Ids are queried in batches of 500 to bound the IN list; one hit in either
                // collection means the folder is not gone.
                for (chunk in ids.chunked(500)) {
                    if (!gone) break
                    for (collection in collections) {
                        context.contentResolver.query(
                            collection, arrayOf("_id"),
                            "_id IN (" + chunk.joinToString(",") + ")", null, null
                        )?.use { cursor ->
                            if (cursor.moveToFirst()) gone = false
                        }
                    }
                }
            }
            val leaf = nasLeafOf(context, f)
            if (gone) {
                // A null result from leafExists counts as present, so only a definite false lets
                // the folder stay gone.
                if (TrashEngine.leafExists(context, leaf) != false) gone = false
            }
            // A folder that shows up again loses its mark, so the seven days start over if it
            // vanishes later.
            if (!gone) {
                if (marks.has(key)) {
                    marks.remove(key)
                    dirty = true
                }
                continue
            }
            // A missing mark reads as 0, so the first gone run only records the time; forgetting
            // needs a later run at least seven days on.
            val since = marks.optLong(key, 0L)
            if (since == 0L) {
                marks.put(key, now)
                dirty = true
                continue
            }
            // 7 dienas milisekundēs
            if (now - since >= 7L * 24 * 60 * 60 * 1000) {
                db.forgetFolder(f, leaf)
                settings.folders = settings.folders - f
                RenameProposals.remove(settings, f)
                marks.remove(key)
                dirty = true
                RunLog.tag(
                    context, tr(context, R.string.eng_tag_move),
                    tr(context, R.string.eng_log_folder_forgotten, key)
                )
                removed++
            }
        }
        // Marks are written back once, and only if something changed.
        if (dirty) settings.goneFolders = marks.toString()
        return removed
    }

    /**
     * Piesaista nosūtītos ierakstus, kuru faili ierīcē vairs nav, jauniem failiem ar to pašu
     * nosaukumu, izmēru un uzņemšanas laiku. Atgriež pārnesto ierakstu skaitu.
     */
    internal fun recognizeMoved(context: Context, db: SentDb, photos: List<MediaItem>): Int {
        // Laika zīmogi sakrīt, ja atšķiras ne vairāk kā par 2 sekundēm.
        fun same(a: Long, b: Long): Boolean = abs(a - b) <= 2000L

        val ledger = db.allSentRows()
        if (ledger.isEmpty()) return 0
        val byId = photos.associateBy { it.id }

        // Aizpilda trūkstošo izmēru un uzņemšanas laiku ierakstiem, kuru fails vēl ir ierīcē.
        val fills = ledger.mapNotNull { r ->
            val p = byId[r.id] ?: return@mapNotNull null
            // Only records whose size is still 0 are filled, from the file that still has the same
            // id.
            if (r.size == 0L && p.size > 0) Triple(p.id, p.size, p.dateTaken) else null
        }
        db.fillSignatures(fills)

        // Nosūtītie ieraksti, kuru fails ierīcē vairs nav atrodams.
        val missing = ledger.filter {
            // Records without size or capture time cannot be matched, so they are left out.
            byId[it.id] == null && it.size > 0 && it.taken > 0
        }
        if (missing.isEmpty()) return 0

        // Ierīces faili, kas vēl nav nosūtīti un nav atzīmēti kā LOCAL_ONLY.
        val localOnlyIds = db.idsWithStatus("LOCAL_ONLY")
        val sentIds = ledger.map { it.id }.toHashSet()
        // Ids already in the ledger are excluded, so a record never moves onto a file another
        // record holds.
        val pool = photos.filter {
            it.id !in sentIds && it.id !in localOnlyIds && it.size > 0
        }
        if (pool.isEmpty()) return 0

        var moved = 0
        for (m in missing) {
            val candidates = pool.filter {
                it.name == m.name && it.size == m.size &&
                    same(it.dateTaken, m.taken)
            }
            if (candidates.size != 1) continue
            val n = candidates[0]
            // Pārnes ierakstu tikai tad, ja atbilstība ir viennozīmīga abos virzienos.
            val otherMissing = missing.count {
                it.name == n.name && it.size == n.size &&
                    same(it.taken, n.dateTaken)
            }
            // The move is skipped unless the new file also matches exactly one missing record, so
            // two look-alike files never take each other's records.
            if (otherMissing != 1) continue
            db.transferSent(m.id, n.id, n.size, n.dateTaken)
            RunLog.tag(
                context, tr(context, R.string.eng_tag_move),
                tr(context, R.string.eng_log_move_recognized, n.name, m.id, n.id, n.folder)
            )
            moved++
        }
        return moved
    }

    internal fun waitingMessage(context: Context, settings: AppSettings): String {
        val two = settings.baseUrl2.isNotBlank()
        return tr(context, if (two) R.string.eng_waiting_msg_both else R.string.eng_waiting_msg)
    }


    internal suspend fun postSync(
        context: Context,
        db: SentDb,
        photos: List<MediaItem>,
        onProgress: (String) -> Unit,
    ): String {
        // Messages appear in the summary in the order the phases add them.
        val parts = ArrayList<String>()
        // Each phase records its duration; the list is logged and stored at the end.
        val times = ArrayList<String>()
        var lap = System.currentTimeMillis()
        fun lapMark(label: String) {
            val now = System.currentTimeMillis()
            // Whole seconds, truncated: a 2,999 ms phase is logged as 2.
            times.add(tr(context, R.string.eng_lap_fmt, label, (now - lap) / 1000L))
            lap = now
        }

        // Publish sharing rules, favorites and reinstall state; a failure does not stop the sync.
        try { RulesSync.publish(context) } catch (e: CancellationException) { throw e } catch (_: Exception) {}
        // CancellationException is rethrown in every guarded phase so that cancelling the
        // coroutine still stops the sync. Only other failures are swallowed.
        try { Favorites.publish(context) } catch (e: CancellationException) { throw e } catch (_: Exception) {}
        try { ReinstallState.publish(context) } catch (e: CancellationException) { throw e } catch (_: Exception) {}

        // Drain the trash queue; it must never take down the sync.
        val trashed = try { drainTrashQueue(context, db, onProgress) } catch (e: CancellationException) { throw e } catch (_: Exception) { 0 }
        lapMark(tr(context, R.string.eng_lap_trash))
        if (trashed > 0) parts.add(tr(context, R.string.eng_part_trashed, trashed))
        // The given photos plus the non-reduced items found under the managed roots.
        val everything = photos + listMedia(context, emptySet(), ReduceEngine.MANAGED_ROOTS)
            .filterNot { ReduceEngine.isReducedItem(it) }
        lapMark(tr(context, R.string.eng_lap_rules))
        try { publishMissingReduced(context, db, onProgress) } catch (e: CancellationException) { throw e } catch (_: Exception) {}
        lapMark(tr(context, R.string.eng_lap_reduced_shared))
        try { publishMissingThumbs(context, db, everything, onProgress) } catch (e: CancellationException) { throw e } catch (_: Exception) {}
        lapMark(tr(context, R.string.eng_lap_thumbs))
        try { cleanOrphanThumbs(context, db) } catch (e: CancellationException) { throw e } catch (_: Exception) {}
        lapMark(tr(context, R.string.eng_lap_thumbs_clean))
        val movedCount = try { relocateMoved(context, db, photos, onProgress) }
        catch (e: CancellationException) { throw e } catch (_: Exception) { 0 }
        lapMark(tr(context, R.string.eng_lap_moves))
        if (movedCount > 0) parts.add(tr(context, R.string.eng_part_moved, movedCount))
        // Renames are only proposed in the summary, by their old name.
        for ((oldName, _) in lastRenames) parts.add(tr(context, R.string.eng_part_rename_ask, oldName))
        // Cleared after reporting so each rename appears in one summary only.
        lastRenames.clear()
        if (recognizedMoves > 0) {
            parts.add(tr(context, R.string.eng_part_recognized, recognizedMoves))
            // Reset after reporting so the next run starts from zero.
            recognizedMoves = 0
        }

        // Unlike the neighbouring phases, this call is not guarded. A failure here ends postSync
        // before the later phases and before the counter resets below.
        val ready = finalizePending(context, db, everything, onProgress)
        if (ready > 0) parts.add(readyMessage(context, ready))
        // heavySkipped is reported here but never reset by this method. Once any heavy item was
        // skipped, powerRetryMin goes from its initial 15 to 30 and is not lowered here.
        if (heavySkipped > 0) {
            parts.add(tr(context, R.string.eng_part_heavy, heavySkipped))
            powerPause = true
            powerRetryMin = 30
        }

        lapMark(tr(context, R.string.eng_lap_reduced_removals))
        val removed = try { detectRemoteDeletions(context, db, everything, onProgress) }
        catch (e: CancellationException) { throw e } catch (_: Exception) { 0 }
        lapMark(tr(context, R.string.eng_lap_remote_del))

        onProgress(tr(context, R.string.eng_prog_publish))
        try { RulesSync.publishShares(context) } catch (e: CancellationException) { throw e } catch (_: Exception) {}
        // Reception must never take down the end of the sync.
        onProgress(tr(context, R.string.eng_prog_receive_check))
        val received = try { RulesSync.receive(context, db, onProgress) } catch (e: CancellationException) { throw e } catch (_: Exception) { 0 }
        if (received > 0) parts.add(tr(context, R.string.eng_part_received, received))
        lapMark(tr(context, R.string.eng_lap_receive))
        val retired = try { RulesSync.applyAutoWithdrawals(context) } catch (e: CancellationException) { throw e } catch (_: Exception) { 0 }
        lapMark(tr(context, R.string.eng_lap_withdrawals))
        if (retired > 0) parts.add(tr(context, R.string.eng_part_retired, retired))
        // Reset at each postSync so the count does not carry over to the next run.
        val autoRemoved = autoRemovedRemote
        autoRemovedRemote = 0
        if (autoRemoved > 0) parts.add(tr(context, R.string.eng_part_autoremoved, autoRemoved))
        if (removed > 0) parts.add(tr(context, R.string.eng_part_remote_deleted, removed))

        lapMark(tr(context, R.string.eng_lap_end))
        RunLog.tag(context, tr(context, R.string.eng_tag_phases), times.joinToString(" · "))
        // getAndSet(0) reads and clears in one step, so an increment from another thread lands
        // either in this report or in the next one.
        val reused = thumbReused.getAndSet(0); val fresh = thumbFresh.getAndSet(0)
        // The thumbnail line is only logged when at least one thumbnail was handled.
        if (reused + fresh > 0) RunLog.tag(context, tr(context, R.string.eng_tag_vignettes), tr(context, R.string.eng_log_thumbs_put, reused, fresh))
        if (parts.isNotEmpty()) RunLog.tag(context, tr(context, R.string.eng_tag_bilan), parts.joinToString(" | "))
        // Keep the phase timings for display.
        try {
            // The same timings are stored one per line, while the log joins them with " · ". A
            // storage failure is ignored.
            context.getSharedPreferences("photosynthesis_settings", Context.MODE_PRIVATE)
                .edit().putString("lastTimings", times.joinToString("\n")).apply()
        } catch (_: Exception) {}
        // The result is empty when no phase had anything to report.
        return parts.joinToString("\n")
    }



    class ResetResult(val deleted: Int, val needConfirm: List<Uri>)

    /**
     * Détecte les médias envoyés puis supprimés sur le NAS : ceux retrouvés dans la corbeille ou dans
     * les notes partagées, et absents du NAS. Les marque NAS_TRASHED et, si l'option est active,
     * retire les copies locales concernées. Retourne le nombre de suppressions confirmées non purgées.
     */
    private suspend fun detectRemoteDeletions(
        context: Context, db: SentDb, photos: List<MediaItem>,
        onProgress: (String) -> Unit
    ): Int {
        val t0 = System.currentTimeMillis()
        val statuses = db.allStatuses()
        val sent = db.allSentIds()
        val nasLeaves = db.allNasLeaves()
        // Normaux : envoyés et sans statut.
        val normals = photos.filter { it.id in sent && statuses[it.id] == null }
        // Réduits : médias réduits des dossiers non gérés, sans statut.
        val unmanaged = AppSettings(context).folders.filterNot { ReduceEngine.isManagedFolder(it) }.toSet()
        val reducedLocal = listMedia(context, unmanaged, ReduceEngine.MANAGED_ROOTS)
            .filter { ReduceEngine.isReducedItem(it) }
        val reducedItems = reducedLocal.filter { statuses[it.id] == null }
        if (normals.isEmpty() && reducedItems.isEmpty()) return 0
        onProgress(tr(context, R.string.eng_prog_remote_del))

        val reducedIdx = db.reducedIndex()
        val candidates = LinkedHashMap<Long, Pair<String, String>>() // id → (dossier nas, fichier)
        // Uses the recorded NAS folder first, then the one derived from the local folder.
        for (m in normals) candidates[m.id] = Pair(nasLeaves[m.id] ?: nasLeafOf(context, m.folder), m.name)
        // Réduits : dossier et nom NAS exacts tirés de l'index des réductions.
        for (r in reducedItems) {
            // Reduced media missing from the reduction index have no known NAS path and are
            // skipped.
            val (_, dir, base) = reducedIdx[Pair(r.isVideo, r.id)] ?: continue
            candidates[r.id] = Pair(dir, base)
        }
        val t1 = System.currentTimeMillis()

        // Noms présents dans la corbeille des dossiers candidats, puis notes partagées.
        val processedLeaves = candidates.values.map { it.first }.toSet()
        val trashedNames = TrashEngine.trashNamesInLeaves(context, processedLeaves)
        val t2 = System.currentTimeMillis()
        val tomb = sharedTombstones(context)
        val t3 = System.currentTimeMillis()
        if (trashedNames.isEmpty() && tomb.isEmpty()) {
            RunLog.tag(
                context, "Suppr. ailleurs",

                "local ${t1 - t0} ms · corbeille ${t2 - t1} ms (${processedLeaves.size} dossiers) " +
                    "· notes ${t3 - t2} ms · rien à vérifier"
            )
            return 0
        }
        val probes = candidates.filter { (_, k) -> k in trashedNames || k in tomb }
        if (probes.isEmpty()) return 0
        // Même jeu de suspects déjà vérifié il y a moins de 30 min → rien à refaire.
        val ds = context.getSharedPreferences("photosynthesis_settings", Context.MODE_PRIVATE)
        val sig = probes.values.map { (leaf, f) -> "$leaf/$f" }.sorted().joinToString("|").hashCode().toString()
        val nowMs = System.currentTimeMillis()
        // Skips the NAS check when the same suspects were checked under 30 minutes ago. The
        // signature sorts the "leaf/file" keys, so candidate order does not change it.
        if (ds.getString("remoteDelSig", "") == sig && nowMs - ds.getLong("remoteDelAt", 0L) < 30 * 60 * 1000L) return 0
        // Tous les suspects en corbeille → liste ciblée des dossiers concernés ; sinon liste (en cache)
        // des fichiers du NAS.
        val onTrashOnly = probes.values.all { it in trashedNames }
        val present: (Pair<String, String>) -> Boolean
        if (onTrashOnly) {
            // A null listing means the lookup failed, so nothing is marked.
            val byDir = TrashEngine.namesInLeaves(context, probes.values.map { it.first }.toSet()) ?: return 0
            present = { it.second in (byDir[it.first] ?: emptySet()) }
        } else {
            val live = TrashEngine.listNasFilesCached(context).toHashSet()
            // An empty NAS listing is treated as a failed lookup, not as "everything deleted".
            if (live.isEmpty()) return 0
            present = { k -> k in live }
        }
        val remote = probes.filter { (_, k) -> !present(k) }.keys.toList()
        RunLog.tag(
            context, "Suppr. ailleurs",

            "local ${t1 - t0} ms · corbeille ${t2 - t1} ms (${processedLeaves.size} dossiers) · notes " +
                "${t3 - t2} ms · " + "NAS ${System.currentTimeMillis() - t3} ms · ${probes.size} suspecte(s), " +
                "${remote.size} confirmée(s)"
        )
        // Saved even when nothing is confirmed, so unchanged suspects are not probed again within
        // the window. A failed listing returns before this line, so it is retried on the next run.
        ds.edit().putString("remoteDelSig", sig).putLong("remoteDelAt", nowMs).apply()
        if (remote.isEmpty()) return 0
        db.setStatus(remote, "NAS_TRASHED")
        // Purge auto optionnelle des copies locales confirmées (dossiers gérés et réduits).
        if (AppSettings(context).autoRemoveRemote) {
            val remoteSet = remote.toHashSet()
            // Normal media are purged only in managed folders, while reduced media are always
            // purged.
            val targets = normals.filter { it.id in remoteSet && ReduceEngine.isManagedFolder(it.folder) } +
                reducedItems.filter { it.id in remoteSet }
            if (targets.isNotEmpty()) {
                val r = removeReceived(context, targets)
                // Les médias qui attendent une confirmation système ne sont pas marqués.
                val failed = r.needConfirm.toHashSet()
                // Media waiting for system confirmation keep NAS_TRASHED and still count as not
                // purged.
                val removed = targets.filter { it.baseUri !in failed }.map { it.id }
                db.setStatus(removed, "SHARED")
                autoRemovedRemote += removed.size
                // Confirmed but not purged, e.g. 5 confirmed and 3 removed returns 2.
                return remote.size - removed.size
            }
        }
        return remote.size
    }

    /** Paires (dossier, nom) marquees supprimees dans les .deleted.json des expediteurs partages. */
    private suspend fun sharedTombstones(context: Context): Set<Pair<String, String>> {
        val result = HashSet<Pair<String, String>>()
        // Cancellation is rethrown so the coroutine still stops; any other failure returns the
        // pairs gathered so far.
        try {
            val shareSrc = AppSettings(context).shareSrc
            val o = JSONObject(shareSrc.ifBlank { "{}" })
            val senders = o.keys().asSequence().map { o.optString(it, "") }
                .filter { it.isNotEmpty() }.toSet()
            for (d in senders) {
                val txt = TrashEngine.getText(context, "_in/$d", ".deleted.json") ?: continue
                val tomb = JSONObject(txt)
                val keys = tomb.keys()
                while (keys.hasNext()) {
                    val k = keys.next()
                    val i = k.lastIndexOf('/')
                    // Split on the last slash so the folder part may itself hold slashes, e.g.
                    // "a/b/c.jpg" gives ("a/b", "c.jpg"); keys with no slash or a leading slash
                    // are skipped.
                    if (i > 0) result.add(k.substring(0, i) to k.substring(i + 1))
                }
            }
        } catch (e: CancellationException) { throw e } catch (e: Exception) {}
        return result
    }

    /** Vide la file des suppressions en attente. */
    private suspend fun drainTrashQueue(
        context: Context, db: SentDb, onProgress: (String) -> Unit
    ): Int {
        val items = db.queuedTrash(300)
        if (items.isEmpty()) return 0
        var done = 0
        var aborts = 0
        for ((idx, item) in items.withIndex()) {
            // Checked before each item so cancellation stops between moves.
            currentCoroutineContext().ensureActive()
            setStep(idx + 1, items.size, item.second)
            onProgress(tr(context, R.string.eng_prog_trash, idx + 1, items.size, item.second))
            val err = TrashEngine.moveToTrash(context, item.first, item.second,
                tr(context, R.string.eng_why_queue))
            if (err == null || NasLink.isAbsentMessage(context, err)) {
                // supprime (ou deja absent cote NAS) : plus besoin de la file locale.
                db.unqueueTrash(item.first, item.second); done++; aborts = 0
            } else {
                RunLog.warn(context, "Corbeille", "${item.first}/${item.second} : $err")
                // NAS injoignable trois fois de suite => abandonner la vague.
                if (NasLink.startsWithRes(context, err, R.string.trash_err_unreachable)) {
                    // Only unreachable errors count toward the limit, and any success resets it,
                    // so three in a row stop the loop.
                    aborts++
                    if (aborts >= 3) break
                }
            }
        }
        if (done > 0) workDone += done
        // At most 300 items run per call, so a non-empty queue after progress asks for another
        // pass.
        if (done > 0 && db.trashQueueCount() > 0) moreWork = true
        return done
    }


    private fun readyMessage(context: Context, n: Int): String =
        tr(context, R.string.eng_ready, n)

    private suspend fun relocateMoved(
        context: Context, db: SentDb, photos: List<MediaItem>,
        onProgress: (String) -> Unit,
    ): Int {
        // Sent photos whose local folder changed since they were sent get their NAS original moved along.
        val sent = db.allSentFolders(); val statuses = db.allStatuses(); val policies = db.allPolicies()
        var moved = 0; var relocated = 0
        for (p in photos) {
            val oldFolder = sent[p.id] ?: continue
            val oldN = FolderPolicy.norm(oldFolder); val newN = FolderPolicy.norm(p.folder)
            if (newN.isEmpty() || oldN.isEmpty() || newN == oldN) continue
            // Cap on the number of relocations handled per pass.
            if (relocated >= 200) break
            // Cancellation is checked only for photos that need relocating, so a cancelled job
            // stops before the next move.
            coroutineContext.ensureActive()
            relocated++; onProgress(tr(context, R.string.eng_prog_relocate, p.name))

            // The recorded NAS leaf takes precedence; the old folder is used only when no leaf was
            // stored.
            val fromLeaf = db.nasLeafFor(p.id) ?: nasLeafOf(context, oldFolder)
            val toLeaf = nasLeafOf(context, p.folder)
            // Leaf where the original sits after this step.
            var leaf = fromLeaf
            if (fromLeaf == toLeaf) {
                // Same leaf: the file stays put, only the sent record is refreshed.
                db.markSent(p.id, p.name, p.folder, toLeaf, p.size, p.dateTaken)
            } else {
                // On failure neither the sent record nor the leaf changes, so the trash step below
                // still targets fromLeaf.
                val err = TrashEngine.moveOriginal(context, fromLeaf, toLeaf, p.name)
                if (err == null) { leaf = toLeaf; db.markSent(p.id, p.name, p.folder, toLeaf, p.size, p.dateTaken); moved++
                    // Move the reduced copy along with the original.
                    db.relocateReduced(fromLeaf, toLeaf, p.name)
                }
            }

            // Photos without a status yet get the rule of their new folder applied.
            if (statuses[p.id] == null) {
                // Folders without an effective policy get no status.
                val rule = FolderPolicy.effective(policies, p.folder)?.mode ?: continue
                when (rule) {
                    "NAS_DELETE", "NAS_REDUCE" ->
                        db.setStatus(listOf(p.id), FolderPolicy.effective(policies, p.folder)!!.mode)
                    "LOCAL_ONLY" -> {
                        // An absent file on the NAS counts the same as a successful move.
                        val err = TrashEngine.moveToTrash(context, leaf, p.name,
                            FolderPolicy.describe(context, policies, p.folder))
                        // Any other error leaves the sent record in place and the status unset.
                        if (err == null || NasLink.isAbsentMessage(context, err)) {
                            db.unmarkSent(p.id)
                            db.setStatus(listOf(p.id), "LOCAL_ONLY")
                        }
                    }
                    else -> {}
                }
            }
        }
        // Counts only files actually moved; same-leaf refreshes and failed moves are left out,
        // though both count toward the cap.
        return moved
    }


    /**
     * Counts reductions postponed by powerGuard. The postponement warning is logged only while
     * this is still 0.
     */
    @Volatile private var heavySkipped: Int = 0

    /**
     * Finishes sent items in NAS_REDUCE or NAS_DELETE: verifies each on the NAS, makes missing
     * thumbnails, reduces and publishes where needed, and marks the item NAS_READY.
     * Returns the number of items marked ready.
     */
    private suspend fun finalizePending(
        context: Context, db: SentDb, allItems: List<MediaItem>, progress: (String) -> Unit
    ): Int {
        val s = AppSettings(context)
        val sent = db.allSentIds()
        val done = HashMap<String, MutableSet<String>>()  // nasLeaf -> thumbnail names already done
        val statuses = db.allStatuses()
        // Uses the same filter as the loop, so i runs from 1 to pending in the progress text.
        val pending = allItems.count {
            val st = statuses[it.id]
            (st == "NAS_REDUCE" || st == "NAS_DELETE") && sent.contains(it.id)
        }
        var i = 0
        var finalized = 0

        for (item in allItems) {
            val st = statuses[item.id] ?: continue
            if (st != "NAS_REDUCE" && st != "NAS_DELETE") continue
            if (!sent.contains(item.id)) continue          // only items whose upload succeeded
            // Checked before each item, so cancellation takes effect between items.
            coroutineContext.ensureActive()
            i++

            setStep(i, pending, item.name)
            progress(tr(context, R.string.eng_prog_verify, i, pending, item.name))

            val uploaded = checkOnNas(context, item) == null
            if (!uploaded) continue   // Safety check failed -> phone copy untouched

            // 1) Make thumbnail (no protection check)
            // Only files that still need a thumbnail; "done" set per leaf against the DB.
            val leaf = nasLeafOfItem(context, item, db)
            // Thumbnail names are loaded from the DB once per leaf and then cached, so later items
            // in the same leaf skip that query.
            val thumbsDone = done.getOrPut(leaf) { db.thumbDone(leaf).toMutableSet() }
            if (item.name !in thumbsDone) {
                if (makeAndPutThumb(context, db, item, leaf, item)) thumbsDone.add(item.name)
                else continue          // thumbnail failed -> item stays pending
            }

            if (st == "NAS_REDUCE") {
                val pause = powerGuard(context, s, heavy = true)
                if (pause != null) {
                    if (heavySkipped == 0) {   // log only once per pass
                        RunLog.warn(context, tr(context, R.string.eng_tag_protection),
                            tr(context, R.string.eng_log_reduced_postponed, pause))
                    }
                    heavySkipped++
                    continue                   // Original stays on the phone, status stays, next pass retries
                }
                try {
                    // show the file being reduced
                    setStep(i, pending, item.name)
                    progress(tr(context, R.string.eng_prog_reduced, i, pending, item.name))
                    val reducedUri = ReduceEngine.createReducedAny(context, item).uri
                    db.markReduced(reducedUri.toString(), nasLeafOfItem(context, item, db), item.name)
                    publishReduced(context, nasLeafOfItem(context, item, db), reducedUri, item.name)
                } catch (e: CancellationException) {
                    // Rethrown so that cancelling the coroutine stops the pass instead of being
                    // swallowed as a failed reduction.
                    throw e
                } catch (e: Exception) {
                    continue                   // reduction failed -> item stays pending
                }
            }

            // 3) Release from device queue
            db.setStatus(listOf(item.id), "NAS_READY")
            finalized++
        }
        return finalized
    }



    /** NAS leaf of a local folder for this device. */
    fun nasLeafOf(context: Context, folder: String): String {
        val dn = AppSettings(context).deviceName
        val leaf = leafOf(folder)
        return if (dn.isEmpty()) leaf else "$dn/$leaf"
    }

    /** Leaf to use for this specific item (stored leaf beats the folder pattern). */
    fun nasLeafOfItem(context: Context, item: MediaItem, db: SentDb = SentDb(context)): String =
        db.nasLeafFor(item.id) ?: nasLeafOf(context, item.folder)

    /**
     * Own-phone leaf or not. Own if under this device's prefix, or (legacy:
     * without a device name) if it is single-level, the stored NAS leaf of one of
     * our own items (found in the db) or the leaf of a configured folder.
     * Otherwise it was received from another phone.
     */
    fun isOwnLeaf(context: Context, leaf: String): Boolean {
        val s = AppSettings(context)
        val dn = s.deviceName
        if (dn.isNotEmpty()) return leaf.startsWith("$dn/")
        if (!leaf.contains('/')) return true // single-level = probably ours (legacy)
        val received = SentDb(context).allNasLeaves().values
        if (leaf in received) return true
        return s.folders.any { leafOf(it) == leaf }
    }

    /** Phone folder that a NAS leaf is imported into. */
    internal fun phoneFolderFor(context: Context, settings: AppSettings, leaf: String, video: Boolean): String =
        if (isOwnLeaf(context, leaf)) {
            val dn = settings.deviceName
            val rel = if (dn.isNotEmpty()) leaf.removePrefix("$dn/") else leaf
            // A leaf starting at Movies, Pictures or DCIM is used as-is; otherwise a
            // configured folder with that leaf, else a folder under DCIM.
            val top = rel.substringBefore('/')
            if (top == "Movies" || top == "Pictures" || top == "DCIM") {
                "$rel/"
            } else {
                (settings.folders.firstOrNull { leafOf(it) == rel } ?: "DCIM/$rel/")
            }
        } else {
            // Leaf of another device: import folder chosen by media type.
            ReduceEngine.importFolder(leaf, video)
        }

    /** Configured folder path with outer slashes and empty segments removed; "Photos" if nothing is left. */
    fun leafOf(folder: String): String {
        val parts = folder.trim('/').split('/').filter { it.isNotEmpty() }
        return when {
            parts.isEmpty() -> "Photos"
            parts.size == 1 -> parts[0]
            else -> parts.joinToString("/")
        }
    }

    /**
     * Items under a managed root whose leaf below that root is not one of
     * this device's own leaves.
     */
    internal fun receivedItems(context: Context): List<MediaItem> =
        listMedia(context, emptySet(), ReduceEngine.MANAGED_ROOTS).filter { item ->
            val rel = ReduceEngine.MANAGED_ROOTS.firstOrNull { item.folder.startsWith(it) }
                ?: return@filter false
            val leaf = item.folder.removePrefix(rel).trim('/')
            leaf.isNotEmpty() && !isOwnLeaf(context, leaf)
        }

    /** How many received items there are. */
    suspend fun countReceived(context: Context): Int = withContext(Dispatchers.IO) {
        receivedItems(context).size
    }

    /** List received items. */
    suspend fun listReceived(context: Context): List<MediaItem> = withContext(Dispatchers.IO) {
        receivedItems(context)
    }

    /** NAS leaf pertaining to a received item (its path below the managed root). */
    fun leafOfReceived(item: MediaItem): String? {
        val rel = ReduceEngine.MANAGED_ROOTS.firstOrNull { item.folder.startsWith(it) } ?: return null
        return item.folder.removePrefix(rel).trim('/').takeIf { it.isNotEmpty() }
    }

    /**
     * Reset: deletes received items from the gallery, then resets their stored state.
     */
    suspend fun resetReceived(context: Context): ResetResult {
        val received = receivedItems(context)
        val del = removeReceived(context, received)
        withContext(Dispatchers.IO) { SentDb(context).clearPushDone() }
        return del
    }

    /**
     * Cleans orphan thumbs on demand, without a limit, reporting progress.
     */
    suspend fun cleanThumbsNow(context: Context, onProgress: (String) -> Unit = {}): String = try {
        onProgress(tr(context, R.string.eng_prog_orphans))
        val gone = TrashEngine.purgeOrphanThumbs(context, Int.MAX_VALUE) { done, total ->
            onProgress(tr(context, R.string.eng_prog_clean, done, total))
        }
        val db = SentDb(context)
        for ((sub, name) in gone) db.unmarkThumbDone(sub, name)
        if (gone.isEmpty()) tr(context, R.string.eng_clean_none)
        else tr(context, R.string.eng_clean_done, gone.size)
    } catch (e: CancellationException) {
        throw e // never swallow cancellation
    } catch (e: Exception) {
        tr(context, R.string.eng_clean_failed, e.message.toString())
    }

    /** Clean up orphan thumbs, at most once a day. */
    private suspend fun cleanOrphanThumbs(context: Context, db: SentDb) {
        val sp = context.getSharedPreferences("photosynthesis_settings", Context.MODE_PRIVATE)
        val today = LocalDate.now().toString()
        if (sp.getString("lastThumbClean", "") == today) return
        val gone = TrashEngine.purgeOrphanThumbs(context)
        for ((sub, name) in gone) db.unmarkThumbDone(sub, name)
        // Only mark "today" as done when fewer than 300 were removed,
        // so a large backlog is picked up again on the next run.
        if (gone.size < 300) sp.edit().putString("lastThumbClean", today).apply()
    }


    /**
     * Generates + writes ONE thumbnail, reusing the persisted bytes if possible.
     * [original] is the source item; [named] carries the final collision-free name
     * (identical to [original] if no collision). Returns `true` if the thumbnail is
     * in place or no thumbnail could be produced (the entry is then marked done),
     * `false` otherwise.
     */
    private suspend fun makeAndPutThumb(
        context: Context,
        db: SentDb,
        original: MediaItem,
        folderLeaf: String,
        named: MediaItem,
        origDestName: String = named.name,
    ): Boolean {
        return try {
            // Thumbnail bytes persisted for a pending item; only looked up when the
            // item keeps its original name.
            val reuseBytesFile =
                if (named === original) pendingThumbFile(context, original.id) else null
            // An empty persisted file counts as absent, so a fresh thumbnail is generated.
            val reuseThumb =
                reuseBytesFile?.takeIf { it.exists() && it.length() > 0L }
            val thumbBytes = withContext(Dispatchers.IO) {
                cachedOrFreshThumbBytes(reuseThumb, context, original)
            }
            if (thumbBytes != null) {
                if (reuseThumb != null) thumbReused.incrementAndGet() else thumbFresh.incrementAndGet()
            } else {
                db.markThumbDone(folderLeaf, origDestName)   // no thumbnail could be made: mark done
                reuseBytesFile?.delete()
                return true
            }
            val thumbOk = TrashEngine.putThumb(context, folderLeaf, origDestName, thumbBytes)
            // Entry stays unmarked and persisted bytes are kept, so a later attempt can retry with
            // them.
            if (!thumbOk) return false
            if (RunLog.isDetail(context)) {
                val tTh = tr(context, R.string.eng_tag_vignettes)
                val target = TrashEngine
                    .physical(AppSettings(context), "_thumbnails", folderLeaf,
                        TrashEngine.thumbName(origDestName))
                    .joinToString("/")
                val src = if (reuseThumb != null) tr(context, R.string.eng_log_d_reused)
                          else tr(context, R.string.eng_log_d_fresh)
                RunLog.detail(context, tTh, tr(context, R.string.eng_log_d_thumb, target, thumbBytes.size, src))
            }
            db.markThumbDone(folderLeaf, origDestName)
            // Persisted bytes are dropped only after the thumbnail is stored and the entry marked
            // done.
            reuseBytesFile?.delete()
            true
        } catch (c: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of being reported as a plain
            // failure.
            throw c
        } catch (_: Exception) {
            // Any other error leaves the entry unmarked for retry.
            false
        }
    }


    // Publishes missing thumbnails: first for the sent items grouped by NAS leaf,
    // then for the reduced items, within a shared per-run budget.
    private suspend fun publishMissingThumbs(
        context: Context, db: SentDb, items: List<MediaItem>,
        onProgress: (String) -> Unit
    ) {
        val sent = db.allSentIds()
        val byLeaf = LinkedHashMap<String, MutableList<MediaItem>>()
        for (item in items) {
            if (item.id !in sent) continue
            if (ReduceEngine.isReducedItem(item)) continue
            byLeaf.getOrPut(nasLeafOfItem(context, item, db)) { mutableListOf() }.add(item)
        }
        val budgetMax = 1500
        var budget = budgetMax

        val doneByLeafAll = byLeaf.keys.associateWith { db.thumbDone(it) }
        val totalFiles = byLeaf.values.sumOf { it.size }
        val remainingAtStart = byLeaf.entries.sumOf { (leaf, list) ->
            val d = doneByLeafAll[leaf].orEmpty()
            list.count { it.name !in d }
        }
        val prefs = context.getSharedPreferences("photosynthesis_settings", Context.MODE_PRIVATE)
        val continuing = prefs.getBoolean("thumbContinuing", false)
        val passIdx = if (continuing) prefs.getInt("thumbPassIdx", 1) + 1 else 1
        val passTotal = (if (continuing) {
            prefs.getInt("thumbPassTotal", 1)
        } else {
            // Ceiling division: 3200 items left with a budget of 1500 gives (3200 + 1499) / 1500 =
            // 3 passes.
            maxOf(1, (remainingAtStart + budgetMax - 1) / budgetMax)
        }).coerceAtLeast(passIdx)
        val passTarget = minOf(remainingAtStart, budgetMax)
        var made = 0
        make@ for ((leaf, list) in byLeaf) {
            if (budget <= 0) break
            val done = doneByLeafAll[leaf].orEmpty()
            val todo = list.filter { it.name !in done }
            if (todo.isEmpty()) continue
            // A leaf whose listing fails is skipped whole, and its items stay unmarked.
            val onNas = TrashEngine.listThumbs(context, leaf) ?: continue
            for (item in todo) {
                currentCoroutineContext().ensureActive()
                // A thumbnail already on the NAS is recorded as done without spending budget or
                // counting as made.
                if (TrashEngine.thumbName(item.name) in onNas) { db.markThumbDone(leaf, item.name); continue }
                if (budget <= 0) break@make
                onProgress(tr(context, R.string.eng_prog_thumb, totalFiles - remainingAtStart + made + 1, totalFiles, passIdx, passTotal, made + 1, passTarget))
                val frame = withContext(Dispatchers.IO) { makeThumbBytes(context, item) }
                // A video costs 3 budget units and a photo 1, so one run covers at most 1500
                // photos or 500 videos.
                budget -= if (item.isVideo) 3 else 1
                // An item without a frame is marked done so it is not retried
                if (frame == null || TrashEngine.putThumb(context, leaf, item.name, frame)) db.markThumbDone(leaf, item.name)
                made++
                workDone++
            }
        }
        // A later run continues the pass count only when the budget ran out with items still
        // missing; otherwise counting restarts at pass 1.
        val stillToDo = remainingAtStart - made > 0 && budget <= 0
        prefs.edit().putBoolean("thumbContinuing", stillToDo).putInt("thumbPassIdx", passIdx).putInt("thumbPassTotal", passTotal).apply()
        if (stillToDo) moreWork = true
        // Second pass: thumbnails for the reduced copies, while budget remains
        if (budget <= 0) return
        val folders = AppSettings(context).folders.filter { !ReduceEngine.isManagedFolder(it) }
        val reducedItems = listMedia(context, folders.toSet(), ReduceEngine.MANAGED_ROOTS)
            .filter { ReduceEngine.isReducedItem(it) }
        val doneByLeaf = HashMap<String, Set<String>>()
        val onNasByLeaf = HashMap<String, Set<String>?>()
        val reducedIdx = db.reducedIndex()
        for (r in reducedItems) {
            if (budget <= 0) return
            currentCoroutineContext().ensureActive()
            // Reduced items missing from the index are skipped.
            val (_, leaf, original) = reducedIdx[r.isVideo to r.id] ?: continue
            val done = doneByLeaf.getOrPut(leaf) { db.thumbDone(leaf) }
            if (original in done) continue
            // Caches the listing per leaf, including a failed one, so each leaf is listed at most
            // once.
            val onNas = onNasByLeaf.getOrPut(leaf) { TrashEngine.listThumbs(context, leaf) }
            if (onNas == null) continue // no listing for this leaf; skip it
            if (TrashEngine.thumbName(original) in onNas) { db.markThumbDone(leaf, original); continue }
            onProgress(tr(context, R.string.eng_prog_thumb_reduced, original))
            budget -= if (r.isVideo) 3 else 1
            makeAndPutThumb(context, db, r, leaf, r, original)
            workDone++
            if (budget <= 0) moreWork = true
        }
    }

    /**
     * Publishes reduced photos whose original is not yet listed among the reduced copies on the
     * NAS. At most 300 are published per run; the rest is flagged through [moreWork].
     */
    private suspend fun publishMissingReduced(
        context: Context,
        db: SentDb,
        onProgress: (String) -> Unit
    ) {
        val folders = AppSettings(context).folders
            .filter { !ReduceEngine.isManagedFolder(it) }
            .toSet()
        val reducedPhotos = listMedia(context, folders, ReduceEngine.MANAGED_ROOTS)
            .filter { ReduceEngine.isReducedItem(it) && !it.isVideo }
        if (reducedPhotos.isEmpty()) return
        // Original base names already on the NAS, cached per leaf folder.
        val onNasByLeaf = HashMap<String, Set<String>>()
        var done = 0
        val reducedIdx = db.reducedIndex()
        for (r in reducedPhotos) {
            // The cap is checked before the next item, so moreWork is set only when an item is
            // still waiting after 300 uploads.
            if (done >= 300) {
                moreWork = true
                return
            }
            // Stops between items if the coroutine is cancelled.
            coroutineContext.ensureActive()
            // Items with no entry in the reduced index are skipped and do not count toward the
            // cap.
            val info = reducedIdx[false to r.id] ?: continue
            val leaf = info.second
            val original = info.third
            // Each leaf folder is listed on the NAS only once per run.
            val names = onNasByLeaf.getOrPut(leaf) {
                TrashEngine.listReduced(context, leaf)
                    .map { ReduceEngine.originalBaseName(it) }
                    .toSet()
            }
            // Compares names without the extension, e.g. "IMG_1.HEIC" checks "IMG_1".
            if (original.substringBeforeLast('.') !in names) {
                onProgress(tr(context, R.string.eng_prog_reduced_publish, done + 1, r.name))
                publishReduced(context, leaf, r.baseUri, original)
                done++
                workDone++
            }
        }
    }

    /**
     * Uploads a reduced JPEG to the NAS, retrying up to three attempts with a 2 s pause
     * between them. Files that are not .jpg are skipped.
     */
    suspend fun publishReduced(
        context: Context,
        leaf: String,
        reducedUri: Uri,
        originalName: String
    ) {
        val name = context.contentResolver
            .query(reducedUri, arrayOf("_display_name"), null, null, null)
            ?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
            ?: return
        if (!name.endsWith(".jpg", ignoreCase = true)) return
        var error = TrashEngine.putReduced(context, leaf, name, reducedUri, originalName)
        var tries = 1
        // tries counts calls already made, so putReduced runs at most three times with at most two
        // 2 s pauses (4 s in all), and no pause follows the last failure.
        while (error != null && tries < 3) {
            delay(2000L)
            error = TrashEngine.putReduced(context, leaf, name, reducedUri, originalName)
            tries++
        }
    }
}
