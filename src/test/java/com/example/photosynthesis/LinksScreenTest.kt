package com.example.photosynthesis

import android.Manifest
import android.content.Context
import android.net.Uri
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The links analysis against the NAS stand-in (stubs/nas.sh start) and the MediaStore stand-in. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h2000dp")
class LinksScreenTest {
    private val rule = createComposeRule()
    @get:Rule val host = hostedBy(rule)
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val user = "lk" + System.nanoTime()
    private val leaf = "Pixel/DCIM/Camera"
    private val reduced = "Pictures/PhotoSynthesis/Camera/"
    private lateinit var missing: Uri
    private lateinit var restored: Uri
    private lateinit var relinked: Uri
    private lateinit var orphan: Uri

    private fun onNas(name: String, size: Int) =
        File(SchedTestEnv.share, "$user/$leaf").also { it.mkdirs() }.resolve(name).writeBytes(ByteArray(size))

    @Before
    fun oneOfEachKind() = runBlocking {
        SchedTestEnv.pointAtNas(context)
        context.getSharedPreferences("photosynthesis_settings", Context.MODE_PRIVATE).edit()
            .putString("deviceName", "Pixel").putString("nasUserDir", user)
            .putBoolean("directDelete", true).commit()
        // Direct delete (no system dialog): the opt-in and the all-files access.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE)
        org.robolectric.shadows.ShadowEnvironment.addExternalDir("sdcard")
        ScreensMediaStore.install()
        val now = System.currentTimeMillis()
        val db = SentDb(context)
        // found: on the NAS with the same name and size, unknown to SentDb
        ScreensMediaStore.add(context, "DCIM/Camera/", "found.jpg", now, ByteArray(100))
        onNas("found.jpg", 100)
        // missing: recorded as sent, on neither the NAS nor its trash
        missing = ScreensMediaStore.add(context, "DCIM/Camera/", "missing.jpg", now)
        db.markSent(missing.lastPathSegment!!.toLong(), "missing.jpg", "DCIM/Camera/", leaf, 100, now)
        // reduced only: its original is in the NAS trash
        restored = ScreensMediaStore.add(context, reduced, "red_phosy_s.jpg", now)
        db.markReduced(restored.toString(), leaf, "red.jpg")
        onNas("red.jpg", 50)
        assertNull(TrashEngine.moveToTrash(context, leaf, "red.jpg", "test"))
        // relink: no link, one original of the same base name on the NAS
        relinked = ScreensMediaStore.add(context, reduced, "rel_phosy_s.jpg", now)
        onNas("rel.jpg", 70)
        // orphan: no link, no candidate
        orphan = ScreensMediaStore.add(context, reduced, "orph_phosy_s.jpg", now)
    }

    @After
    fun cleanUp() {
        File(SchedTestEnv.share, user).deleteRecursively()
        File(SchedTestEnv.share, "_Trash/$user").deleteRecursively()
    }

    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun str(id: Int, vararg args: Any) = context.getString(id, *args)
    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    private fun waitFor(text: String) = rule.waitUntil(10_000) { shown(text) }

    /** Opens the first remaining review, selects everything and presses [button]. */
    private fun reviewAll(button: String) {
        rule.onAllNodesWithText(str(R.string.lnk_b_review, 1)).onFirst().performClick()
        click(str(R.string.lnk_rv_check_shown))
        click(str(R.string.lnk_rv_btn_n, button, 1))
    }

    @Test
    fun analysisFindsOneOfEachKindAndEachFixApplies() {
        rule.setContent { LinksScreen(onBack = {}) }
        click(str(R.string.lnk_b_analyze))
        waitFor(str(R.string.lnk_s_found, 1))
        for (s in listOf(R.string.lnk_s_missing, R.string.lnk_s_reduced, R.string.lnk_s_relink, R.string.lnk_s_orphans))
            assertTrue(shown(str(s, 1)))
        val db = SentDb(context)

        click(str(R.string.lnk_b_link_files, 1))
        waitFor(str(R.string.lnk_msg_linked, 1))
        assertEquals(listOf("found.jpg"), db.allSentFull().map { it.name }.filter { it == "found.jpg" })

        click(str(R.string.lnk_b_link_versions, 1))
        waitFor(str(R.string.lnk_msg_relinked, 1))
        assertEquals("rel.jpg", db.reducedIndex()[false to relinked.lastPathSegment!!.toLong()]!!.third)

        // missing: sent again at the next sync (forgotten by SentDb)
        reviewAll(str(R.string.lnk_b_resend))
        rule.waitIdleUntil(10_000) { db.allSentFull().none { it.name == "missing.jpg" } }
        click(str(R.string.lnk_rv_close))

        // reduced only: the original comes back from the NAS trash
        reviewAll(str(R.string.lnk_b_restore))
        rule.waitIdleUntil(10_000) { File(SchedTestEnv.share, "$user/$leaf/red.jpg").length() == 50L }
        click(str(R.string.lnk_rv_close))
        waitFor(str(R.string.lnk_msg_restored, 1))

        // orphan: deleted from the phone after the confirmation (the direct deleter resumes on the
        // main looper, which Robolectric runs only while the test waits on the screen)
        reviewAll(str(R.string.lnk_b_delete_phone))
        click(str(R.string.lnk_b_delete_phone))
        click(str(R.string.lnk_rv_close))
        waitFor(str(R.string.lnk_msg_orph_deleted, 1))
        assertEquals(0, context.contentResolver.query(orphan, null, null, null, null)!!.use { it.count })

        // A new analysis finds nothing left.
        click(str(R.string.lnk_b_reanalyze))
        waitFor(str(R.string.lnk_all_ok))
    }
}
