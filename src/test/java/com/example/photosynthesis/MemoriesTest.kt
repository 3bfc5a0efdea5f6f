/*
 * Fills the media store with photos dated on today's day and month in earlier years, plus two that
 * must not count, then checks that the memories screen groups today's matches by year and that the
 * next-day arrow switches to tomorrow's. mem_year takes the year, how many years ago it was and
 * the photo count, so the two photos from two years back read as (year-2, 2, 2). The photo from
 * this year and the one under Download/ give no entry.
 */
package com.example.photosynthesis

import android.content.Context
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.util.Calendar
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class MemoriesTest {
    private val rule = createComposeRule()
    @get:Rule val host = hostedBy(rule)
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val year = Calendar.getInstance().get(Calendar.YEAR)

    /**
     * Epoch millis for the current day and month moved to year y, at noon, then shifted by
     * plusDays. With noon the time sits far from midnight, so the photo stays on the intended day
     * in local time. On 29 February a year without that day rolls over to 1 March, since Calendar
     * is lenient by default.
     */
    private fun todayIn(y: Int, plusDays: Int = 0) =
        Calendar.getInstance().apply { set(Calendar.YEAR, y); set(Calendar.HOUR_OF_DAY, 12); add(Calendar.DAY_OF_MONTH, plusDays) }.timeInMillis

    /**
     * Exact match, unlike the log test: "… 2 years, 2 photos" must not also match a longer text.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Before
    fun photos() {
        ScreensMediaStore.install()
        ScreensMediaStore.add(context, "DCIM/Camera/", "a.jpg", todayIn(year - 2))
        ScreensMediaStore.add(context, "DCIM/Camera/", "b.jpg", todayIn(year - 2))
        ScreensMediaStore.add(context, "DCIM/Camera/", "c.jpg", todayIn(year - 5))
        ScreensMediaStore.add(context, "DCIM/Camera/", "now.jpg", todayIn(year))              // this year: no memory
        ScreensMediaStore.add(context, "Download/", "other.jpg", todayIn(year - 3))           // folder not chosen
        ScreensMediaStore.add(context, "DCIM/Camera/", "d.jpg", todayIn(year - 4, plusDays = 1))
    }

    @Test
    fun todayShowsThePhotosOfEarlierYearsByYearAndTheNextDayItsOwn() {
        rule.setContent { MemoriesScreen(onBack = {}) }
        rule.waitUntil(5_000) { shown(context.getString(R.string.mem_year, year - 2, 2, 2)) }
        assertTrue(shown(context.getString(R.string.mem_year, year - 5, 5, 1)))
        // The only photo from three years back lies in Download/, a folder that is not chosen, so
        // no entry may name that year.
        assertTrue(rule.onAllNodesWithText(context.getString(R.string.mem_year, year - 3, 3, 1)).fetchSemanticsNodes().isEmpty())
        assertTrue(rule.onAllNodesWithText(context.getString(R.string.mem_year, year, 0, 1)).fetchSemanticsNodes().isEmpty())

        // The › arrow moves one day forward: d.jpg, four years back on tomorrow's date, then
        // shows, and today's two-year entry goes.
        rule.onNodeWithText("›").performClick()
        rule.waitUntil(5_000) { shown(context.getString(R.string.mem_year, year - 4, 4, 1)) }
        assertTrue(!shown(context.getString(R.string.mem_year, year - 2, 2, 2)))
    }
}
