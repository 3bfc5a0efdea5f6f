/*
 * Robolectric Compose tests that launch MainActivity, open its settings tab and check what each
 * control changes in AppSettings, ThemeState, the MediaStore listing, the test NAS share on disk
 * or a local HTTP server. setUp prepares WorkManager, the MediaStore replacement, an external dir
 * and the NAS settings, then writes a device name, a finished wizard and one sync folder, so every
 * test starts from the same settings. The small helpers resolve strings, probe for text without
 * failing, scroll to and click controls, and type into fields. Most tests call openSettings first
 * and wait for its NAS heading before touching anything.
 */
package com.example.photosynthesis

import android.content.Context
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URI
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class SettingsTest {
    /**
     * An empty rule sets no content itself; each test launches MainActivity through
     * ActivityScenario and the rule reaches that activity's compose tree.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Formats a string resource with arguments, e.g. s(R.string.wipe_counts, 1, 1) gives the
     * preview text holding both counts.
     */
    private fun s(id: Int, vararg args: Any) = context.getString(id, *args)
    /**
     * Checks for at least one matching node; unlike onNodeWithText it neither fails when the text
     * is absent nor when several nodes carry it, so it can sit inside waitUntil.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    /**
     * Requires a click action so a plain label with the same text is not picked; performScrollTo
     * is wrapped in runCatching because it throws for a node with no scrollable ancestor, and the
     * click still follows.
     */
    private fun click(text: String) = compose.onNode(hasText(text) and hasClickAction()).apply { runCatching { performScrollTo() } }.performClick()
    /**
     * Builds a file on the share from the path segments TrashEngine.physical returns for the
     * current settings; listOfNotNull drops a null name, so nas("settest/Empty") passes one
     * segment.
     */
    private fun nas(leaf: String, name: String? = null) =
        File(SchedTestEnv.share, TrashEngine.physical(AppSettings(context), *listOfNotNull(leaf, name).toTypedArray()).joinToString("/"))

    @Before
    fun setUp() {
        SchedTestEnv.initWorkManager(context, runWork = false)
        ScreensMediaStore.install()
        ShadowEnvironment.addExternalDir("sdcard")
        SchedTestEnv.pointAtNas(context)
        // The device name "settest" is the first segment of the paths built with nas() and of the
        // leaf given to markSent in the expert tools test.
        AppSettings(context).apply {
            deviceName = "settest"; wizardDone = true; folders = setOf("DCIM/Camera/")
        }
    }

    /**
     * Matching Role.Tab picks the bottom-bar tab rather than another node with the same text.
     */
    private fun nav(label: String) =
        compose.onNode(hasText(label) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()
    /**
     * performTextInput inserts at the cursor, so a second call appends to what the field already
     * holds.
     */
    private fun type(label: String, text: String) =
        compose.onNode(hasText(label) and hasSetTextAction()).apply { runCatching { performScrollTo() } }.performTextInput(text)

    private fun openSettings() {
        nav(s(R.string.c_settings))
        // The NAS connection heading appearing within 5 s is taken as the sign that the settings
        // screen has been composed.
        compose.waitUntil(5_000) { shows(s(R.string.s_nas_conn)) }
    }

    @Test
    fun aChangedSettingIsReadByItsUserAndUndoRestoresIt() {
        ScreensMediaStore.add(context, "Pictures/New/", "new.jpg")
        ActivityScenario.launch(MainActivity::class.java).use {
            openSettings()
            click(s(R.string.s_dark))
            // The folder "Pictures" is offered only after ScreensMediaStore.add put a file under
            // Pictures/New/.
            compose.waitUntil(5_000) { shows("Pictures") }
            click("Pictures")
            compose.waitForIdle()
            // Before undo, both changes are already read by their users: ThemeState holds "dark"
            // and listMedia over the stored folders finds new.jpg.
            assertEquals("dark", ThemeState.mode)
            assertTrue(SyncEngine.listMedia(context, AppSettings(context).folders).any { it.name == "new.jpg" })
            // The undo offer is waited for before its cancel button is clicked; cancelling must
            // put back both the theme and the folder set.
            compose.waitUntil(5_000) { shows(s(R.string.undo_pending)) }
            click(s(R.string.undo_cancel))
            compose.waitForIdle()
        }
        // Checked after the activity is closed: the stored theme, the live ThemeState and the
        // folder set are all back to the setUp values.
        assertEquals("auto", AppSettings(context).themeMode)
        assertEquals("auto", ThemeState.mode)
        assertEquals(setOf("DCIM/Camera/"), AppSettings(context).folders)
    }

    @Test
    fun aChosenLanguageReachesTheTextsWrittenInIt() {
        ActivityScenario.launch(MainActivity::class.java).use {
            openSettings()
            // After the switch to French, the texts below are matched as literal French strings
            // rather than through s().
            click("Français")
            compose.waitForIdle()
            // Home in French (values-fr), then the FAQ, written in French and English.
            nav("Accueil")
            compose.waitUntil(5_000) { shows("Synchroniser maintenant") }
            click("Questions et réponses")
            // substring = true because the heading may share its node with other text; the FAQ
            // gets a longer 10 s wait.
            compose.waitUntil(10_000) { compose.onAllNodesWithText("Les bases", substring = true).fetchSemanticsNodes().isNotEmpty() }
        }
    }

    @Test
    fun expertToolsRunOnTheStandInNas() {
        // uiGeek is set before launch so the screen is composed with it already on.
        AppSettings(context).uiGeek = true
        // A thumbnail with no matching source: its name is the source name plus ".jpg", the way
        // SyncNowTest names thumbnails, and the clean tool must remove it.
        val ghost = nas("_thumbnails/settest/DCIM/Gone", "ghost.jpg.jpg").apply { parentFile!!.mkdirs(); writeBytes(ScreensMediaStore.jpeg()) }
        val empty = nas("settest/Empty").apply { mkdirs() }
        val photo = nas("settest/DCIM/Cam", "w.jpg").apply { parentFile!!.mkdirs(); writeBytes(ScreensMediaStore.jpeg()) }
        // Two reduced copies whose names differ only by " (1)"; after the duplicate delete exactly
        // one item remains under ReduceEngine.MANAGED_ROOTS.
        ScreensMediaStore.add(context, "DCIM/PhotoSynthesis/DCIM/Camera/", "a_phosy_m.jpg")
        ScreensMediaStore.add(context, "DCIM/PhotoSynthesis/DCIM/Camera/", "a_phosy_m (1).jpg")
        // The MediaStore id is the last path segment of the returned uri; marking late.jpg sent to
        // settest/DCIM/Camera gives the dates fix a sent photo whose folder index lacks it.
        val late = ScreensMediaStore.add(context, "DCIM/Camera/", "late.jpg")
        SentDb(context).markSent(late.lastPathSegment!!.toLong(), "late.jpg", "DCIM/Camera/", "settest/DCIM/Camera")
        val dates = nas("settest/DCIM/Camera", ".phosy_dates.json")
        ActivityScenario.launch(MainActivity::class.java).use {
            openSettings()
            // A thumbnail whose source is gone is removed.
            click(s(R.string.ui_clean_btn))
            compose.waitIdleUntil(60_000) { !ghost.exists() }
            // Duplicate reduced copies are found and removed.
            click(s(R.string.ui_dups_btn))
            compose.waitUntil(20_000) { shows(s(R.string.ui_dup_title)) }
            compose.onNode(hasText(s(R.string.ui_delete)) and hasClickAction()).performClick()
            // An empty folder set with MANAGED_ROOTS limits the count to the managed copies, so 1
            // means one of the two duplicates was removed.
            compose.waitIdleUntil(20_000) { SyncEngine.listMedia(context, emptySet(), ReduceEngine.MANAGED_ROOTS).size == 1 }
            // Empty folders are found and deleted.
            click(s(R.string.ec_search))
            compose.waitUntil(30_000) { shows(s(R.string.ec_delete)) }
            click(s(R.string.ec_delete))
            compose.waitIdleUntil(30_000) { !empty.exists() }
            // A sent photo's missing date is added to its folder's index.
            dates.parentFile!!.mkdirs()
            click(s(R.string.dates_fix_btn))
            compose.waitIdleUntil(30_000) { dates.exists() && "late.jpg" in dates.readText() }
            // The wipe: preview counted, refused with a wrong password, done after the word and the password.
            click(s(R.string.wipe_btn))
            click(s(R.string.wipe_continue))
            // The first continue leads to a counted preview; the second continue is clicked only
            // once the counts 1 and 1 are shown.
            compose.waitUntil(30_000) { shows(s(R.string.wipe_counts, 1, 1)) }
            click(s(R.string.wipe_continue))
            val word = s(R.string.wipe_word)
            // The label is formatted with the confirmation word itself, and exactly that word is
            // typed.
            compose.onNodeWithText(s(R.string.wipe_word_label, word)).performScrollTo().performTextInput(word)
            compose.onNodeWithText(s(R.string.wipe_pwd_label)).performScrollTo().performTextInput("wrong")
            click(s(R.string.wipe_run))
            compose.waitUntil(5_000) { shows(s(R.string.wipe_pwd_bad)) }
            // After the refused run the photo on the share must still exist.
            assertTrue(photo.exists())
            compose.onNodeWithText(s(R.string.wipe_pwd_label)).performTextClearance()
            // The right password is the one the test NAS accepts, the same one SyncNowTest sends
            // with Basic auth.
            compose.onNodeWithText(s(R.string.wipe_pwd_label)).performTextInput("phosy-pass")
            click(s(R.string.wipe_run))
            compose.waitUntil(60_000) { shows(s(R.string.wipe_done_title)) }
        }
        // Checked after the activity is closed: the successful wipe removed the photo from the
        // share.
        assertFalse(photo.exists())
    }

    @Test
    fun aWholeWipeWhoseListingsTheNasRefusesDeletesNothing() {
        val deleted = mutableListOf<String>()
        // Port 0 lets the OS pick a free port; every DELETE path is recorded, each PROPFIND gets
        // 500 and any other method 204, with -1 meaning no response body.
        val nas = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { x ->
                if (x.requestMethod == "DELETE") deleted.add(x.requestURI.path)
                x.sendResponseHeaders(if (x.requestMethod == "PROPFIND") 500 else 204, -1); x.close()
            }
            start()
        }
        try {
            val settings = AppSettings(context).apply { baseUrl = "http://127.0.0.1:${nas.address.port}/photos/" }
            // Calls wipeNas directly with allUser = true and a progress callback that ignores its
            // arguments; failed listings must show up in r.errors.
            val r = runBlocking { wipeNas(context, allUser = true, permanent = false, shares = false) { _, _, _ -> } }
            assertTrue(r.errors.isNotEmpty())
            // The user folder's URL path without its trailing slash, so it compares equal to a
            // recorded DELETE path with or without one.
            val userFolder = URI(TrashEngine.urlOfSegs(settings, listOf(TrashEngine.userDir(settings)))).path.trimEnd('/')
            // A wipe whose listings failed must not have sent a DELETE for the user folder itself.
            assertFalse(deleted.any { it.trimEnd('/') == userFolder })
        } finally { nas.stop(0) }
    }

    @Test
    fun theVersionHistoryShowsNewestFirstWithTheInstalledLotAndItsSearchFilters() {
        ActivityScenario.launch(MainActivity::class.java).use {
            openSettings()
            click(s(R.string.v3_open))
            // The newest entry shows the installed lot from BuildInfo.LOT and the installed
            // marker; lot 12 is an older entry.
            val newest = compose.onNodeWithText("${s(R.string.v3_lot, BuildInfo.LOT)} · 18.11.2026 · ${s(R.string.v3_installed)}")
            val older = compose.onNodeWithText("${s(R.string.v3_lot, "12")} · 21.10.2026")
            // A smaller top in root coordinates means higher on screen, so the newest entry must
            // be placed above lot 12.
            assertTrue(newest.fetchSemanticsNode().boundsInRoot.top < older.fetchSemanticsNode().boundsInRoot.top)
            // All the words, whatever their case and accents.
            type(s(R.string.v3_search), "NEW bär")
            compose.waitUntil(5_000) { shows(s(R.string.v3_found, 1)) }
            assertTrue(shows("${s(R.string.v3_lot, "12")} · 21.10.2026") && !shows("${s(R.string.v3_lot, "11")} · 09.09.2026"))
            // Appended to the field, the query becomes "NEW bär zzz"; no entry holds all three
            // words, so the empty text appears.
            type(s(R.string.v3_search), " zzz")
            compose.waitUntil(5_000) { shows(s(R.string.v3_empty)) }
        }
    }

    @Test
    fun feedbackReachesTheLabFolderAndKeepsItsTextWhileTheNasIsDown() {
        // The lab folder is emptied first so that single() at the end finds only the file this
        // test sent.
        val lab = File(SchedTestEnv.share, "_System/_labo").apply { deleteRecursively() }
        // A log line written before launch, which the log checkbox must attach to the feedback.
        RunLog.warn(context, "test", "a log line")
        ActivityScenario.launch(MainActivity::class.java).use {
            openSettings()
            click(s(R.string.l5_fb_btn))
            click(s(R.string.l5_kind_idea))
            type(s(R.string.l5_details), "Widgets in green")
            click(s(R.string.l5_fb_log))
            // The NAS is taken down between filling the form and sending, so the first send must
            // fail and keep the typed text.
            SchedTestEnv.pointAtNas(context, down = true)
            click(s(R.string.l5_fb_send))
            compose.waitIdleUntil(10_000) { ShadowToast.getTextOfLatestToast() == s(R.string.l5_fb_notsent) }
            assertTrue(shows("Widgets in green"))
            SchedTestEnv.pointAtNas(context)
            click(s(R.string.l5_fb_send))
            compose.waitIdleUntil(10_000) { ShadowToast.getTextOfLatestToast() == s(R.string.l5_fb_sent) }
            // After the successful send the feedback dialog's title is gone.
            assertFalse(shows(s(R.string.l5_fb_title)))
        }
        val sent = lab.listFiles()!!.single().readText()
        // The sent file starts with the kind in brackets, then the text, and contains the log
        // line.
        assertTrue(sent.startsWith("[idea] Widgets in green") && "a log line" in sent)
    }

    @Test
    fun theUpdateCheckSaysWhetherTheNasHasANewerLot() {
        // With the NAS down the first check must report it unreachable; after pointAtNas without
        // down, the same check reports no newer lot.
        SchedTestEnv.pointAtNas(context, down = true)
        ActivityScenario.launch(MainActivity::class.java).use {
            openSettings()
            click(s(R.string.l5_upd_check))
            compose.waitUntil(10_000) { shows(s(R.string.l5_upd_unreach)) }
            SchedTestEnv.pointAtNas(context)
            click(s(R.string.l5_upd_check))
            compose.waitUntil(10_000) { shows(s(R.string.l5_upd_none)) }
        }
    }

    @Test
    fun theValidUntilLineStandsInSettings() {
        ActivityScenario.launch(MainActivity::class.java).use {
            openSettings()
            // Expiry.end must be non-null here; the line shows it formatted by Expiry.dateText and
            // is scrolled to before the display check.
            compose.onNodeWithText(s(R.string.l10_valid_until, Expiry.dateText(Expiry.end!!))).performScrollTo().assertIsDisplayed()
        }
    }

    @Test
    fun theSecondAddressShowsOnlyWhenBothAddressesAreAskedFor() {
        ActivityScenario.launch(MainActivity::class.java).use {
            openSettings()
            // The second address section is hidden until the show-all control is clicked, and the
            // choice is stored in showAllNas.
            assertFalse(shows(s(R.string.ui_addr2_title)))
            click(s(R.string.ui_show_all))
            compose.waitUntil(5_000) { shows(s(R.string.ui_addr2_title)) }
            assertTrue(AppSettings(context).showAllNas)
        }
    }

    @Test
    fun leavingThroughTheBottomBarWithAnUnsavedChangeAsksFirst() {
        ActivityScenario.launch(MainActivity::class.java).use {
            openSettings()
            // The dark theme choice is left unsaved while the bottom bar is used.
            click(s(R.string.s_dark))
            nav(s(R.string.l12_nav_home))
            compose.waitUntil(5_000) { shows(s(R.string.leave_title)) }
            // Staying closes the dialog and keeps the settings screen, shown by its NAS heading.
            click(s(R.string.leave_stay))
            compose.waitUntil(5_000) { !shows(s(R.string.leave_title)) }
            assertTrue(shows(s(R.string.s_nas_conn)))
            nav(s(R.string.h_gallery))
            // Discarding lets the gallery open, and the stored theme stays "auto".
            click(s(R.string.leave_discard))
            compose.waitUntil(5_000) { shows(s(R.string.gal_tab_all)) }
        }
        assertEquals("auto", AppSettings(context).themeMode)
    }
}
