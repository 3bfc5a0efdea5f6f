/*
 * Exercises the failures screen with two recorded send failures: keeping one on the phone, then
 * retrying the other. WorkManager is set up without running work, so the retry's manual send stays
 * queued and can be looked up afterwards by its unique name.
 */
package com.example.photosynthesis

import android.content.Context
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class FailuresScreenTest {
    private val compose = createComposeRule()
    @get:Rule val host = hostedBy(compose)
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        SchedTestEnv.initWorkManager(context, runWork = false)
        SchedTestEnv.pointAtNas(context)
    }

    @Test
    fun keepsOneFailureOnThePhoneAndRetriesTheOther() {
        val db = SentDb(context)
        db.recordFailure(11L, "a.jpg", "DCIM/Camera", "timeout")
        db.recordFailure(12L, "b.jpg", "DCIM/Camera", "HTTP 507")
        // The keep buttons share one label. The button is picked by b.jpg's index in listFailures,
        // which assumes the screen lists rows in that order.
        val row = db.listFailures().indexOfFirst { it.name == "b.jpg" }
        compose.setContent { FailuresScreen(onBack = {}) }
        compose.waitUntil(5_000) { compose.onAllNodesWithText("b.jpg").fetchSemanticsNodes().isNotEmpty() }

        // Keep b.jpg on the phone: it leaves the list and is marked LOCAL_ONLY.
        compose.onAllNodesWithText(context.getString(R.string.lnk_f_keep_btn))[row].performClick()
        compose.onNodeWithText(context.getString(R.string.lnk_f_yes)).performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithText("b.jpg").fetchSemanticsNodes().isEmpty() }
        // Keeping a file marks its id LOCAL_ONLY and drops it from the failures, leaving only
        // a.jpg.
        assertTrue(12L in db.idsWithStatus("LOCAL_ONLY"))
        assertEquals(listOf("a.jpg"), db.listFailures().map { it.name })

        // Retry: a manual send run is queued in the background and the screen says so.
        compose.onNodeWithText(context.getString(R.string.lnk_f_retry)).performClick()
        compose.waitUntil(5_000) {
            // The screen's literal confirmation that the retry was queued.
            compose.onAllNodesWithText("Повтор ошибок: отправка запущена в фоне").fetchSemanticsNodes().isNotEmpty()
        }
        // The retry enqueues unique work under SyncScheduler.MANUAL, so a non-empty list proves
        // the run was queued.
        val work = WorkManager.getInstance(context).getWorkInfosForUniqueWork(SyncScheduler.MANUAL).get()
        assertTrue(work.isNotEmpty())
    }
}
