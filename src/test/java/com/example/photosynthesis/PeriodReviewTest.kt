/*
 * Records three photos as sent today under media ids the phone does not have, with their files on
 * the NAS share, then walks the period review screen through deleting one, keeping one and
 * deferring one. Afterwards the sent database must show a queued trash entry for A, A's media id
 * marked done as NAS-only, and B remembered as kept by its leaf path. A refresh must then list the
 * folder again with only C. Each run uses its own user folder, which is deleted after the test.
 */
package com.example.photosynthesis

import android.content.Context
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Period review against the NAS stand-in (stubs/nas.sh start) and the MediaStore stand-in. */
@RunWith(AndroidJUnit4::class)
class PeriodReviewTest {
    private val rule = createComposeRule()
    @get:Rule val host = hostedBy(rule)
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * A nanoTime suffix gives each run its own user folder on the shared share, so files from
     * another run cannot change the counts.
     */
    private val user = "pr" + System.nanoTime()
    /**
     * The device name set below, followed by the phone folder without its trailing slash; this is
     * the folder's path on the NAS under the user.
     */
    private val leaf = "Pixel/DCIM/Camera"

    @Before
    fun sentFilesGoneFromThePhone() {
        SchedTestEnv.pointAtNas(context)
        context.getSharedPreferences("photosynthesis_settings", Context.MODE_PRIVATE).edit()
            .putString("deviceName", "Pixel").putString("nasUserDir", user).commit()
        ScreensMediaStore.install()
        // This photo really is on the phone and is not among the sent records, so the folder
        // button must still count only three.
        ScreensMediaStore.add(context, "DCIM/Camera/", "still_here.jpg", System.currentTimeMillis())
        val db = SentDb(context)
        // Sent today, gone from the phone (ids the phone doesn't have), still on the NAS.
        listOf("A.jpg", "B.jpg", "C.jpg").forEachIndexed { i, n ->
            db.markSent(1000L + i, n, "DCIM/Camera/", leaf, 10, System.currentTimeMillis())
            // Called on each pass; mkdirs simply returns false once the folder exists.
            File(SchedTestEnv.share, "$user/$leaf").mkdirs()
            // Ten bytes, the same size as the one passed to markSent.
            File(SchedTestEnv.share, "$user/$leaf/$n").writeBytes(ByteArray(10))
        }
    }

    @After
    fun cleanUp() { File(SchedTestEnv.share, user).deleteRecursively() }

    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun click(id: Int, vararg args: Any) = rule.onNodeWithText(context.getString(id, *args)).performClick()

    @Test
    fun oneIsDeletedOneKeptOneDeferred() {
        rule.setContent { PeriodReviewScreen(onBack = {}) }
        // pr_folder_btn takes the leaf and the number of photos to review; the longer wait allows
        // for listing the share over HTTP.
        rule.waitUntil(10_000) { shown(context.getString(R.string.pr_folder_btn, leaf, 3)) }
        click(R.string.pr_folder_btn, leaf, 3)
        // All three come ticked: untick B and C, delete A.
        rule.onNodeWithText("B.jpg").performClick()
        rule.onNodeWithText("C.jpg").performClick()
        // review_trash carries the ticked count, which is 1 after unticking B and C.
        click(R.string.review_trash, 1)
        click(R.string.review_trash_yes)
        rule.waitUntil(5_000) { !shown("A.jpg") }
        // Keep B; defer C, which closes the folder.
        rule.onNodeWithText("B.jpg").performClick()
        click(R.string.review_keep, 1)
        rule.waitUntil(5_000) { !shown("B.jpg") }
        click(R.string.review_defer)
        rule.waitUntil(5_000) { shown(context.getString(R.string.pr_none)) }

        val db = SentDb(context)
        assertEquals(listOf(leaf to "A.jpg"), db.queuedTrash())
        // nasOnlyDone holds media ids: 1000 is A's, as i is 0 for A.
        assertEquals(setOf(1000L), db.nasOnlyDone())
        // Kept photos are stored as one "leaf/name" string, not as a pair.
        assertEquals(setOf("$leaf/B.jpg"), db.reviewKept())
        // The deferred photo comes back with the next refresh.
        click(R.string.pr_refresh)
        // The count of 1 shows that only C, the deferred one, comes back; A (trashed) and B (kept)
        // stay out.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(context.getString(R.string.pr_folder_btn, leaf, 1))).fetchSemanticsNodes().isNotEmpty() }
    }
}
