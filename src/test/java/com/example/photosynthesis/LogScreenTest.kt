/*
 * Seeds today's run log with one info line, one warning and two errors, opens the log screen, and
 * checks that the level buttons and the search field narrow the list together. Each step first
 * waits for a text on the screen to appear or vanish, so every assertion sees the list as it is
 * after the click or the typing.
 */
package com.example.photosynthesis

import android.content.Context
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h1000dp")
class LogScreenTest {
    private val rule = createComposeRule()
    @get:Rule val host = hostedBy(rule)
    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * Substring match: a log message counts as shown even when its node holds more text than the
     * message itself.
     */
    private fun shown(text: String) =
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun todaysLogIsFilteredByLevelAndSearched() {
        RunLog.tag(context, "sync", "upload started")
        RunLog.warn(context, "sync", "slow network")
        RunLog.error(context, "nas", "upload refused")
        RunLog.error(context, "nas", "folder missing")
        rule.setContent { LogScreen(onBack = {}) }
        rule.waitUntil(5_000) { shown("upload started") }
        // lnk_l_shown takes the number shown and then the total, so before any filter the four
        // seeded lines read as 4 and 4.
        rule.onNodeWithText(context.getString(R.string.lnk_l_shown, 4, 4)).assertExists()

        // Errors only: the warning and the info line go, both errors stay.
        rule.onNodeWithText(context.getString(R.string.lnk_l_errors, 2)).performClick()
        rule.waitUntil(5_000) { !shown("slow network") }
        assertTrue(!shown("upload started") && shown("upload refused") && shown("folder missing"))

        // Warnings and worse, searched: only the matching error is left.
        rule.onNodeWithText(context.getString(R.string.lnk_l_warns, 1)).performClick()
        // Waiting for the warning to come back proves the level has switched before the search
        // text is typed.
        rule.waitUntil(5_000) { shown("slow network") }
        // The line reads "folder missing" in lower case and is still found by "MISSING", so the
        // search ignores case.
        rule.onNodeWithText(context.getString(R.string.lnk_l_search)).performTextInput("MISSING")
        rule.waitUntil(5_000) { !shown("upload refused") }
        assertTrue(shown("folder missing") && !shown("slow network"))
        // Shown is now 1 but the total stays 4: the total counts every line of the day, whatever
        // the filter.
        rule.onNodeWithText(context.getString(R.string.lnk_l_shown, 1, 4)).assertExists()
    }
}
