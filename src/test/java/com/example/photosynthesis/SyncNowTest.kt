package com.example.photosynthesis

import android.content.ContentUris
import android.content.Context
import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import okhttp3.Credentials
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/** Sync now, as SyncWorker runs it, from a MediaStore folder to the NAS stand-in (stubs/nas.sh). */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SyncNowTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val device = "core${System.nanoTime()}"
    private val folder = "DCIM/Trip/"
    private val leaf get() = "$device/DCIM/Trip"

    @Before
    fun setUp() {
        ScreensMediaStore.install()
        // Wi-Fi with internet: the default "Wi-Fi only" level lets the run go.
        SchedTestEnv.onWifi(ctx)
        SchedTestEnv.pointAtNas(ctx)
        val s = AppSettings(ctx)
        s.deviceName = device
        s.folders = setOf(folder)
    }

    /** A file of the user's folder on the stand-in, read over WebDAV (null when absent). */
    private fun nas(path: String): ByteArray? = OkHttpClient().newCall(
        Request.Builder().url("http://127.0.0.1:18080/photos/phosy/$path")
            .header("Authorization", Credentials.basic("phosy", "phosy-pass")).build()
    ).execute().use { if (it.isSuccessful) it.body!!.bytes() else null }

    // Padded to a size of its own: the relink after a fresh install adopts a NAS file of the same name and size.
    private fun jpeg(w: Int, h: Int) = ScreensMediaStore.jpeg(w, h) + ByteArray(Random.nextInt(1, 50_000))
    private fun add(name: String, bytes: ByteArray, video: Boolean = false) =
        ContentUris.parseId(ScreensMediaStore.add(ctx, folder, name, bytes = bytes, video = video))
    private fun sync(autoRun: Boolean = false) = runBlocking { SyncEngine.syncNow(ctx, autoRun = autoRun) {} }

    @Test
    fun sendsEachNewItemOnceWithItsDateAndThumbnail() {
        val a = add("a.jpg", jpeg(800, 600))
        val b = add("b.jpg", jpeg(640, 480))
        val video = ByteArray(5000 + Random.nextInt(50_000))
        val v = add("v.mp4", video, video = true)
        sync()
        assertEquals(video.size, nas("$leaf/v.mp4")?.size)
        assertTrue(nas("$leaf/a.jpg") != null && nas("$leaf/b.jpg") != null)
        val dates = JSONObject(String(nas("$leaf/.phosy_dates.json")!!))
        assertTrue(dates.optLong("a.jpg") > 0 && dates.optLong("v.mp4") > 0)
        for (n in listOf("a.jpg", "b.jpg", "v.mp4")) assertTrue(n, nas("_thumbnails/$leaf/$n.jpg") != null)
        val db = SentDb(ctx)
        for (id in listOf(a, b, v)) assertEquals(leaf, db.nasLeafFor(id))

        // A second run sends nothing again, even what the NAS lost meanwhile; a new photo goes up.
        OkHttpClient().newCall(Request.Builder().url("http://127.0.0.1:18080/photos/phosy/$leaf/a.jpg")
            .header("Authorization", Credentials.basic("phosy", "phosy-pass")).delete().build()).execute().close()
        assertTrue(SyncEngine.isQuiet(ctx, sync()))
        assertEquals(null, nas("$leaf/a.jpg"))
        add("c.jpg", jpeg(320, 240))
        // One already on the NAS with the same size is adopted, not sent again.
        val dBytes = jpeg(200, 150)
        val onNas = File(SchedTestEnv.share, "phosy/$leaf/d.jpg").apply { writeBytes(dBytes); setLastModified(1_000_000_000_000L) }
        val d = add("d.jpg", dBytes)
        sync()
        assertTrue(nas("$leaf/c.jpg") != null)
        assertEquals(1_000_000_000_000L, onNas.lastModified())
        assertEquals(leaf, SentDb(ctx).nasLeafFor(d))
    }

    @Test
    fun aRunEnqueuedBySyncSchedulerSendsAsSyncNowDoes() {
        SchedTestEnv.initWorkManager(ctx)
        val id = add("w.jpg", jpeg(320, 240))
        SchedTestEnv.runManual(ctx)
        assertTrue(nas("$leaf/w.jpg") != null && nas("_thumbnails/$leaf/w.jpg.jpg") != null)
        assertEquals(leaf, SentDb(ctx).nasLeafFor(id))
    }

    @Test
    fun reduceRuleKeepsAReducedCopyOnThePhoneAndTheOriginalOnTheNas() {
        // The rule's size (1280 px, "s") over the app's (1920 px).
        SentDb(ctx).setPolicy(folder.trim('/'), "NAS_REDUCE", 1280, 0L)
        val big = jpeg(2400, 1800)
        val id = add("big.jpg", big)
        sync()
        assertEquals(big.size, nas("$leaf/big.jpg")?.size)
        assertEquals("NAS_READY", SentDb(ctx).allStatuses()[id])
        val reduced = SyncEngine.listMedia(ctx, setOf(folder)).single { ReduceEngine.isReducedItem(it) }
        assertEquals("big_phosy_s.jpg", reduced.name)
        assertTrue(nas("_reduced/$leaf/big_phosy_s.jpg") != null)
        // Freed from the phone, the original comes back from the NAS in place of its reduced copy.
        ctx.contentResolver.delete(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id), null, null)
        runBlocking { SyncEngine.downloadOriginal(ctx, reduced) }
        assertEquals(listOf("big.jpg"), SyncEngine.listMedia(ctx, setOf(folder)).map { it.name })
    }

    @Test
    fun unreachableNasOrPauseLeaveEverythingWaiting() {
        val id = add("a.jpg", jpeg(100, 80))
        AppSettings(ctx).pausedUntil = System.currentTimeMillis() + 3_600_000
        assertTrue(SyncEngine.isPostponedOrPaused(ctx, sync(autoRun = true)))
        AppSettings(ctx).baseUrl = "http://127.0.0.1:1/photos/"
        assertTrue(NasLink.isWaiting(ctx, sync()))
        assertFalse(id in SentDb(ctx).allSentIds())
        assertFalse(SyncEngine.running.value)
    }
}
