/*
 * Launches the main activity and drives its gallery tab against a faked MediaStore and the test
 * NAS share. Setup gives each test a unique NAS user folder and puts one photo inside the chosen
 * folder and one outside it. The tests cover listing and thumbnailing NAS folders, multi-selection
 * by long press and drag with restore and delete-everywhere, the single grid, and saving a folder
 * rule that FolderPolicy then reads.
 */
package com.example.photosynthesis

import android.content.Context
import android.provider.MediaStore
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GalleryTest {
    /**
     * An empty rule, since each test launches MainActivity itself through ActivityScenario.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private fun s(id: Int, vararg args: Any) = context.getString(id, *args)
    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun showsImage(name: String) = compose.onAllNodesWithContentDescription(name).fetchSemanticsNodes().isNotEmpty()

    @Before
    fun setUp() {
        // Work stays queued by default. Only the selection test re-initialises it to run.
        SchedTestEnv.initWorkManager(context, runWork = false)
        ScreensMediaStore.install()
        SchedTestEnv.pointAtNas(context)
        AppSettings(context).apply {
            deviceName = "galtest"; wizardDone = true; folders = setOf("DCIM/Camera/")
            nasUserDir = "gal" + System.nanoTime()  // this test's own NAS folders, apart from the other tests'
        }
        // chosen.jpg is in a chosen folder and other.jpg is not, so the grid's contents show
        // whether the folder choice is honoured.
        ScreensMediaStore.add(context, "DCIM/Camera/", "chosen.jpg")
        ScreensMediaStore.add(context, "Pictures/Other/", "other.jpg")
    }

    private fun openGallery() {
        // The Tab role tells the gallery tab apart from any other node carrying the same text.
        compose.onNode(hasText(s(R.string.h_gallery)) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()
        compose.waitUntil(10_000) { showsImage("chosen.jpg") }
    }

    @Test
    fun showsPhonePhotosOfChosenFoldersAndNasFoldersWithThumbnails() {
        // TrashEngine.physical maps the device-relative leaf and name to path segments under the
        // share, so the file lands where the app will look for it.
        val nasPhoto = File(SchedTestEnv.share, TrashEngine.physical(AppSettings(context), "galtest/DCIM/Old", "old.jpg").joinToString("/"))
        // Real JPEG bytes let the thumbnail code decode the file.
        nasPhoto.parentFile!!.mkdirs(); nasPhoto.writeBytes(ScreensMediaStore.jpeg())
        ActivityScenario.launch(MainActivity::class.java).use {
            openGallery()
            assertTrue(!showsImage("other.jpg"))
            compose.onNode(hasText(s(R.string.gal_tab_on_nas)) and hasClickAction()).performClick()
            compose.waitUntil(20_000) { shows("galtest/DCIM/Old") }
            compose.onNode(hasText("galtest/DCIM/Old") and hasClickAction()).performClick()
            val cache = File(context.cacheDir, "thumbcache")
            // A file in thumbcache proves a thumbnail of the NAS photo was produced. The share
            // outlives the test, so the photo is deleted afterwards.
            compose.waitIdleUntil(60_000) { cache.listFiles()?.isNotEmpty() == true }
        }
        nasPhoto.delete()
    }

    @Test
    fun nasItemsSelectedByALongPressAndDragGoThroughTheSelectionBar() {
        SchedTestEnv.initWorkManager(context)  // the restores and the run that empties the trash queue
        val leaf = "galtest/DCIM/Old"
        val names = listOf("a.jpg", "b.jpg")
        for (n in names) File(SchedTestEnv.share, TrashEngine.physical(AppSettings(context), leaf, n).joinToString("/"))
            .apply { parentFile!!.mkdirs(); writeBytes(ScreensMediaStore.jpeg()) }
        // Lists the display names of every external MediaStore entry, i.e. what is now on the
        // phone.
        fun onPhone() = context.contentResolver.query(MediaStore.Files.getContentUri("external"),
            arrayOf(MediaStore.MediaColumns.DISPLAY_NAME), null, null, null)!!.use { c -> List(c.count) { c.moveToNext(); c.getString(0) } }
        ActivityScenario.launch(MainActivity::class.java).use {
            openGallery()
            compose.onNode(hasText(s(R.string.gal_tab_on_nas)) and hasClickAction()).performClick()
            compose.waitUntil(20_000) { shows(leaf) }
            compose.onNode(hasText(leaf) and hasClickAction()).performClick()
            // A long press on the first tile, then a drag to the second: both are selected.
            fun selectBoth() {
                // The grid is the node that can scroll to an index. A tile is taken as a third of
                // its width, so the press starts at the first tile's centre and the drag ends at
                // the second's.
                compose.onNode(hasScrollToIndexAction()).performTouchInput {
                    val tile = width / 3f
                    down(Offset(tile / 2, tile / 2))
                    // Holding past the long-press timeout starts selection before the drag extends
                    // it.
                    advanceEventTime(viewConfiguration.longPressTimeoutMillis + 100)
                    moveTo(Offset(tile * 1.5f, tile / 2))
                    up()
                }
                // Each action clears the selection, so selectBoth runs again before every action
                // and waits for the count of 2.
                compose.waitUntil(5_000) { shows(s(R.string.gal_selected_n_m, 2)) }
            }
            selectBoth()
            compose.onNode(hasText(s(R.string.gal_restore_originals)) and hasClickAction()).performClick()
            compose.waitIdleUntil(60_000) { onPhone().containsAll(names) }
            selectBoth()
            compose.onNode(hasText(s(R.string.gal_restore_reduced)) and hasClickAction()).performClick()
            // The reduced restores land under DCIM/Old/ and must both be recognised as reduced
            // items.
            compose.waitIdleUntil(60_000) { SyncEngine.listMedia(context, setOf("DCIM/Old/")).count { ReduceEngine.isReducedItem(it) } == 2 }
            selectBoth()
            compose.onNode(hasText(s(R.string.sel_more), substring = true) and hasClickAction()).performClick()
            compose.onNode(hasText(s(R.string.gal_delete_everywhere)) and hasClickAction()).performClick()
            compose.waitUntil(5_000) { shows(s(R.string.gal_deleted_everywhere_n, 2, s(R.string.gal_when_next_sync))) }
            // Delete-everywhere only queues the deletion until the next sync. Running a manual
            // sync carries it out on the NAS.
            SchedTestEnv.runManual(context)
        }
        val trashed = File(SchedTestEnv.share, "_Trash/${AppSettings(context).nasUserDir}/$leaf").list().orEmpty()
        // Trashed names get a prefix before "_name". Keeping only names with a match and comparing
        // to the full list requires both files.
        assertEquals(names, names.filter { n -> trashed.any { it.endsWith("_$n") } })
    }

    @Test
    fun browseByFolderOffShowsTheChosenFoldersInOneGrid() {
        // With folder view off, both chosen folders' photos share one grid without folder headers.
        AppSettings(context).apply { folderView = false; folders = setOf("DCIM/Camera/", "Pictures/Other/") }
        ActivityScenario.launch(MainActivity::class.java).use {
            openGallery()
            compose.waitUntil(10_000) { showsImage("other.jpg") }
            assertTrue(!shows(s(R.string.gal_all_folders)) && !shows("DCIM/Camera"))
        }
    }

    @Test
    fun folderRuleDialogSavesTheRuleTheSyncReads() {
        ActivityScenario.launch(MainActivity::class.java).use {
            openGallery()
            compose.onNode(hasText("DCIM/Camera") and hasClickAction()).performClick()
            compose.onNode(hasText(s(R.string.gal_folder_rule_btn)) and hasClickAction()).performClick()
            compose.onNode(hasText(s(R.string.gal_mode_nas_reduce)) and hasClickAction()).performClick()
            compose.onNode(hasText(s(R.string.gal_save)) and hasClickAction()).performClick()
            compose.waitUntil(10_000) { shows(s(R.string.gal_rule_saved)) }
        }
        // The rule is read back from SentDb, where the sync reads rules, not from the screen.
        val rule = FolderPolicy.effective(SentDb(context).allPolicies(), "DCIM/Camera/")
        assertEquals("NAS_REDUCE", rule?.mode)
    }
}
