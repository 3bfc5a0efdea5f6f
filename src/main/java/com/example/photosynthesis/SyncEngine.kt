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
import android.provider.MediaStore
import androidx.core.content.ContextCompat
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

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
    private var heavySkipped = 0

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

    private val client = Http.client.newBuilder()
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

    private val pregenActive = AtomicBoolean(false)
    private val thumbReused = AtomicInteger(0)
    private val thumbFresh = AtomicInteger(0)
    private val pregenStatus = MutableStateFlow("")
    private val lastRenames = CopyOnWriteArrayList<Pair<String, String>>()

    private fun tr(context: Context, resId: Int, vararg args: Any?): String =
        AppLocale.str(context, resId, *args)

    /** [s] начинается с уже вшитого в движок текста (любой локали) — для is*-классификаторов. */
    private fun Context.startsWithRes(s: String, resId: Int): Boolean =
        NasLink.startsWithRes(this, s, resId)

    fun isPostponedOrPaused(context: Context, message: String) =
        context.startsWithRes(message, R.string.eng_postponed) || context.startsWithRes(message, R.string.eng_paused_until)

    fun isOriginalRestored(context: Context, message: String) = context.startsWithRes(message, R.string.eng_dl_restored)

    fun isUnreachableTestMessage(context: Context, message: String) = context.startsWithRes(message, R.string.eng_test_unreachable)
    fun mediaPermissions(): Array<String> =
        if (Build.VERSION.SDK_INT >= 33)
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
        return if (Build.VERSION.SDK_INT >= 33)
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
        if (settings.requireBattery20 && pct <= 25) return tr(context, R.string.eng_cond_battery, pct)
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

    suspend fun syncNow(
        context: Context,
        ignoreConditions: Boolean = false,
        minAgeSeconds: Long = 0L,
        respectPause: Boolean = false,
        onProgress: (String) -> Unit,
    ): String = withContext(Dispatchers.IO) {
        runSync(context, respectPause, ignoreConditions, minAgeSeconds, onProgress)
    }
}
