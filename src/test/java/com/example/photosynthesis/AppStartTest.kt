package com.example.photosynthesis

import android.content.Context
import androidx.compose.ui.test.assertIsDisplayed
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

@RunWith(AndroidJUnit4::class)
class AppStartTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private fun s(id: Int, vararg args: Any) = context.getString(id, *args)

    @Before
    fun standIn() {
        AppSettings(context).apply {
            baseUrl = "http://127.0.0.1:18080/photos/"; user = "phosy"; password = "phosy-pass"
        }
    }

    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    @Test
    fun freshInstallShowsTheWizardAndNoBar() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText(s(R.string.w0_title)).assertIsDisplayed()
            assertTrue(!shows(s(R.string.l12_nav_home)))
        }
    }

    @Test
    fun barOpensHomeGalleryMemoriesAndSettings() {
        AppSettings(context).wizardDone = true
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText(s(R.string.h_sync_now)).assertIsDisplayed()
            compose.onNodeWithText(s(R.string.h_gallery)).performClick()
            compose.onNodeWithText(s(R.string.gal_tab_all)).assertIsDisplayed()
            compose.onAllNodesWithText(s(R.string.mem_title))[0].performClick()
            compose.waitUntil(5_000) { shows(s(R.string.mem_today)) }
            compose.onNodeWithText(s(R.string.c_settings)).performClick()
            compose.onNodeWithText(s(R.string.s_nas_conn)).assertIsDisplayed()
            compose.onNodeWithText(s(R.string.l12_nav_home)).performClick()
            compose.onNodeWithText(s(R.string.h_sync_now)).assertIsDisplayed()
        }
    }

    @Test
    fun everyScreenOpensFromItsPlaceAndComesBack() {
        AppSettings(context).apply { wizardDone = true; uiGeek = true }
        SentDb(context).recordFailure(1L, "a.jpg", "DCIM/Camera/", "test")
        ActivityScenario.launch(MainActivity::class.java).use {
            // Home: failures, trash, period review, guide, FAQ.
            val fromHome = listOf(
                s(R.string.h_failed_n, 1) to s(R.string.lnk_f_title),
                s(R.string.h_trash) to s(R.string.trash_title, 0),
                s(R.string.pr_title) to s(R.string.pr_intro),
                s(R.string.h_guide) to s(R.string.faq_guide_intro),
                s(R.string.faq_title) to s(R.string.faq_search),
            )
            for ((button, shown) in fromHome) {
                compose.waitUntil(5_000) { shows(button) }
                click(button)
                compose.waitUntil(10_000) { shows(shown) }
                assertTrue(!shows(s(R.string.l12_nav_home)))
                back()
            }
            // Settings (expert corner): the log, the links, the anonymized log dialog.
            compose.onNodeWithText(s(R.string.c_settings)).performClick()
            click(s(R.string.ui_view_log))
            compose.waitUntil(5_000) { shows(s(R.string.lnk_l_title)) }
            back()
            compose.onNodeWithText(s(R.string.c_settings)).performClick()
            click(s(R.string.ui_links_title))
            compose.waitUntil(5_000) { shows(s(R.string.lnk_intro)) }
            back()
            compose.onNodeWithText(s(R.string.c_settings)).performClick()
            click(s(R.string.anon_btn))
            compose.onNodeWithText(s(R.string.anon_title)).assertIsDisplayed()
        }
    }

    /** Leaves a screen by its own back button, whichever text it uses. */
    private fun back() {
        for (t in listOf(R.string.lnk_back, R.string.faq_back, R.string.rev_back, R.string.s_back))
            if (shows(s(t))) { compose.onAllNodesWithText(s(t))[0].performClick(); break }
        compose.waitUntil(5_000) { shows(s(R.string.l12_nav_home)) }
    }
}
