/*
 * Starts sync runs from the home screen of a launched MainActivity with running WorkManager work
 * and checks what home shows afterwards. One test brings the NAS back after an unreachable run and
 * expects the waiting text and VPN hint to clear. The other blocks two uploads and expects the
 * failures button with their count.
 */
package com.example.photosynthesis

import android.content.Context
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkManager
import java.io.File
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/** Home after a run it started: it shows what the run left (the NAS back, failures recorded). */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HomeTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private fun s(id: Int, vararg args: Any) = context.getString(id, *args)
    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    /**
     * True once every run queued under MANUAL has finished, and also true when none is queued.
     */
    private fun manualDone() = WorkManager.getInstance(context).getWorkInfosForUniqueWork(SyncScheduler.MANUAL).get().all { it.state.isFinished }
    /**
     * Scrolls the button into view first, since a click fails on a node that is off screen.
     */
    private fun click(text: String) = compose.onNode(hasText(text) and hasClickAction()).performScrollTo().performClick()

    @Before
    fun setUp() {
        SchedTestEnv.initWorkManager(context)
        ScreensMediaStore.install()
        SchedTestEnv.pointAtNas(context)
        AppSettings(context).apply {
            deviceName = "hometest"; wizardDone = true; folders = setOf("DCIM/Camera/")
            // A fresh NAS user folder per run keeps files from earlier tests out of this test's
            // counts.
            nasUserDir = "home" + System.nanoTime()
        }
        ScreensMediaStore.add(context, "DCIM/Camera/", "a.jpg")
    }

    @Test
    fun theWaitingTextAndVpnHintGoOnceTheNasAnswersAgain() {
        SchedTestEnv.pointAtNas(context, down = true)
        ActivityScenario.launch(MainActivity::class.java).use {
            click(s(R.string.h_sync_now))
            // The hint shows while the run still finishes its tail; a manual run still queued ignores the retry.
            compose.waitUntil(30_000) { shows(s(R.string.h_nas_down)) && shows(s(R.string.eng_vpn_unreachable)) && manualDone() }
            // With the NAS reachable again, the retry's run sends a.jpg, so "done" reports 1.
            SchedTestEnv.pointAtNas(context)
            click(s(R.string.eng_retry))
            compose.waitUntil(30_000) { shows(s(R.string.eng_done, 1)) }
            // The run must also clear the nasWaiting flag, and waitForIdle then lets home
            // recompose before the absence check.
            compose.waitIdleUntil(30_000) { !AppSettings(context).nasWaiting }
            compose.waitForIdle()
            assertFalse(shows(s(R.string.h_nas_down)) || shows(s(R.string.eng_vpn_unreachable)))
        }
    }

    @Test
    fun theFailuresButtonAppearsAfterARunWithFailures() {
        // The NAS holds a folder where each of these two files should go.
        for (name in listOf("b.jpg", "c.jpg")) {
            ScreensMediaStore.add(context, "DCIM/Camera/", name)
            // mkdirs puts a directory where each file would be written, so both uploads fail while
            // a.jpg still goes through, giving 1 sent and 2 failed.
            File(SchedTestEnv.share, TrashEngine.physical(AppSettings(context), "hometest/DCIM/Camera", name).joinToString("/")).mkdirs()
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            click(s(R.string.h_sync_now))
            compose.waitUntil(60_000) { shows(s(R.string.eng_done, 1)) && shows(s(R.string.eng_sent_failed, 2)) }
            // The failures button shows the count of 2 recorded by that run.
            compose.waitUntil(5_000) { shows(s(R.string.h_failed_n, 2)) }
        }
    }
}
