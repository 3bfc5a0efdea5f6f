package com.example.photosynthesis

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Update, feedback and messages against the lab folder of the NAS stand-in (stubs/nas.sh). */
@RunWith(AndroidJUnit4::class)
class AppUpdateTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val lab = File(SchedTestEnv.share, "_System/_labo")

    @Before
    fun setUp() {
        SchedTestEnv.pointAtNas(ctx)
        lab.deleteRecursively()
        lab.mkdirs()
        AppUpdate.found.value = null
        AppUpdate.state.value = ""
        Labo.message.value = null
    }

    @After
    fun tearDown() {
        lab.deleteRecursively()
    }

    private fun check(): String {
        AppUpdate.check(ctx, false)
        SchedTestEnv.waitFor("the update check") { AppUpdate.state.value != "check" }
        return AppUpdate.state.value
    }

    /** Runs [block] in a time zone where it is now midday (notifications stay quiet at night). */
    private fun atMidday(block: () -> Unit) {
        val saved = TimeZone.getDefault()
        val d = (12 - ZonedDateTime.now(ZoneOffset.UTC).hour + 24) % 24
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(if (d > 14) d - 24 else d)))
        try { block() } finally { TimeZone.setDefault(saved) }
    }

    @Test
    fun newerLotOnTheNasIsFoundAnnouncedOnceDownloadedAndInstalled() {
        // 13b is the hotfix of this build's lot 13, so newer than 13 and than 12.
        val apk = ByteArray(300_000) { it.toByte() }
        File(lab, "lot12.apk").writeText("old")
        File(lab, "lot13b.apk").writeBytes(apk)
        File(lab, "lot13b.txt").writeText("Nouveautés du lot 13b")
        assertEquals("found", check())
        assertEquals("13b", AppUpdate.found.value?.first)
        assertEquals("Nouveautés du lot 13b", AppUpdate.news.value)

        val nm = shadowOf(ctx.getSystemService(NotificationManager::class.java))
        atMidday { UpdateNotify.notify(ctx, "13b") }
        assertEquals(1, nm.allNotifications.size)
        nm.cancelAll()
        atMidday { UpdateNotify.notify(ctx, "13b") }
        assertEquals(0, nm.allNotifications.size)
        assertFalse(UpdateNotify.shouldNotify("14", "13b", 23))

        AppUpdate.download(ctx)
        SchedTestEnv.waitFor("the download") { AppUpdate.state.value != "download" }
        assertEquals("ready", AppUpdate.state.value)
        assertEquals(1f, AppUpdate.progress.floatValue)
        AppUpdate.install(ctx)
        val intent = shadowOf(ctx as Application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertArrayEquals(apk, ctx.contentResolver.openInputStream(intent.data!!)!!.use { it.readBytes() })
    }

    @Test
    fun upToDateWithoutNewerLotAndErrorWithTheNasDown() {
        File(lab, "lot${BuildInfo.LOT}.apk").writeText("this build")
        assertEquals("none", check())
        assertNull(AppUpdate.found.value)

        SchedTestEnv.pointAtNas(ctx, down = true)
        assertEquals("error", check())
    }

    @Test
    fun feedbackArrivesOnTheNasAndAMessageForThisDeviceShowsOnce() {
        RunLog.warn(ctx, "test", "ligne du journal")
        val kind = mutableStateOf("bug")
        val text = mutableStateOf("Le widget dort")
        val log = mutableStateOf(true)
        val busy = mutableStateOf(true)
        var closed = 0
        runBlocking { feedbackSubmit(ctx, { closed++ }, kind, text, log, busy) }
        kind.value = "idea"
        text.value = "Sans journal"
        log.value = false
        runBlocking { feedbackSubmit(ctx, { closed++ }, kind, text, log, busy) }
        assertEquals(2, closed)
        fun sent(kind: String) = lab.listFiles()!!.single { it.name.startsWith("Feedback_") && it.name.endsWith("_$kind.txt") }.readText()
        assertTrue(sent("bug").contains("Le widget dort") && sent("bug").contains("ligne du journal"))
        assertTrue(sent("idea").contains("Sans journal") && !sent("idea").contains("ligne du journal"))

        val device = AppSettings(ctx).deviceName.ifEmpty { "principal" }
        File(lab, "Message_$device.txt").writeText("m1\nBonjour")
        check()
        val m = Labo.message.value!!
        assertEquals("Bonjour", m.text)
        // What the message dialog does when closed.
        Labo.markSeen(ctx, m.id)
        Labo.message.value = null
        check()
        assertNull(Labo.message.value)
    }
}
