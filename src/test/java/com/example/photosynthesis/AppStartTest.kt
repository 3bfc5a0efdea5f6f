/*
 * Launches MainActivity under Robolectric and drives it through its Compose semantics tree. The
 * first test checks that a fresh install shows the wizard without the bottom bar. The second
 * checks that the bar's four tabs open their screens. The third checks that every screen reached
 * from home or settings hides the bar and returns through its own back button. Each test builds
 * its expected texts from string resources, and the helpers look nodes up by that text.
 */
package com.example.photosynthesis

import android.content.Context
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowEnvironment

@RunWith(AndroidJUnit4::class)
class AppStartTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Expected texts come from the same resources and format arguments the app uses, so they match
     * the active locale.
     */
    private fun s(id: Int, vararg args: Any) = context.getString(id, *args)

    @Before
    fun standIn() {
        // Runs before every launch: WorkManager is initialised with runWork = false and the
        // settings are pointed at a NAS.
        SchedTestEnv.initWorkManager(context, runWork = false)
        SchedTestEnv.pointAtNas(context)
    }

    /**
     * This check never fails by itself; it returns false when no node matches, for use in
     * waitUntil and negative assertions.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    /**
     * Only a node that has this text and a click action is accepted, and it is scrolled into view
     * first so buttons lower on a scrolling screen can be hit.
     */
    private fun click(text: String) = compose.onNode(hasText(text) and hasClickAction()).performScrollTo().performClick()
    /**
     * Matching only nodes with the Tab role keeps a screen title that shares a tab's label from
     * being clicked instead.
     */
    private fun nav(id: Int) = compose.onNode(hasText(s(id)) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()

    @Test
    fun freshInstallShowsTheWizardAndNoBar() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText(s(R.string.w0_title)).assertIsDisplayed()
            // The bar's home label is the marker for whether the bottom bar is present.
            assertTrue(!shows(s(R.string.l12_nav_home)))
        }
    }

    @Test
    fun barOpensHomeGalleryMemoriesAndSettings() {
        AppSettings(context).apply { wizardDone = true; uiGeek = false }
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText(s(R.string.h_sync_now)).assertIsDisplayed()
            nav(R.string.h_gallery)
            compose.onNodeWithText(s(R.string.gal_tab_all)).assertIsDisplayed()
            nav(R.string.mem_title)
            // Waits up to 5 seconds for the memories text instead of asserting it at once.
            compose.waitUntil(5_000) { shows(s(R.string.mem_today)) }
            nav(R.string.c_settings)
            compose.onNodeWithText(s(R.string.s_nas_conn)).assertIsDisplayed()
            nav(R.string.l12_nav_home)
            compose.onNodeWithText(s(R.string.h_sync_now)).assertIsDisplayed()
        }
    }

    @Test
    fun everyScreenOpensFromItsPlaceAndComesBack() {
        AppSettings(context).apply { wizardDone = true; uiGeek = true }
        ShadowEnvironment.addExternalDir("sdcard")
        // One recorded failure makes home show the failure button with count 1, which matches the
        // arguments of h_failed_n and lnk_f_title above.
        SentDb(context).recordFailure(1L, "a.jpg", "DCIM/Camera/", "test")
        ActivityScenario.launch(MainActivity::class.java).use {
            // Home: failures, trash, period review, guide, FAQ.
            val fromHome = listOf(
                s(R.string.h_failed_n, 1) to s(R.string.lnk_f_title, 1),
                s(R.string.h_trash) to s(R.string.trash_title, 0),
                s(R.string.pr_title) to s(R.string.pr_intro),
                s(R.string.h_guide) to s(R.string.faq_guide_intro),
                s(R.string.faq_title) to s(R.string.faq_search),
            )
            // For each pair, the test waits for the button, opens it, waits up to 10 seconds for
            // the screen's text, checks that the bar is gone and goes back.
            for ((button, shown) in fromHome) {
                compose.waitUntil(5_000) { shows(button) }
                click(button)
                compose.waitUntil(10_000) { shows(shown) }
                assertTrue(!shows(s(R.string.l12_nav_home)))
                back()
            }
            // Settings (expert corner): the log, the links, the anonymized log dialog.
            nav(R.string.c_settings)
            click(s(R.string.ui_view_log))
            compose.waitUntil(5_000) { shows(s(R.string.lnk_l_title)) }
            back()
            // back only waits until the bar shows again, so settings is reopened by its tab before
            // each entry.
            nav(R.string.c_settings)
            click(s(R.string.ui_links_title))
            compose.waitUntil(5_000) { shows(s(R.string.lnk_intro)) }
            back()
            nav(R.string.c_settings)
            click(s(R.string.anon_btn))
            // This button opens a dialog rather than a screen, so only its title is checked and no
            // back step follows.
            compose.onNodeWithText(s(R.string.anon_title)).assertIsDisplayed()
        }
    }

    /** Leaves a screen by its own back button, whichever text it uses. */
    private fun back() {
        // The known back labels are tried in order, and the first node of the first label found is
        // clicked. If none is shown, nothing is clicked and the wait below fails after 5 seconds.
        for (t in listOf(R.string.lnk_back, R.string.faq_back, R.string.rev_back, R.string.s_back))
            if (shows(s(t))) { compose.onAllNodesWithText(s(t))[0].performClick(); break }
        compose.waitUntil(5_000) { shows(s(R.string.l12_nav_home)) }
    }
}
