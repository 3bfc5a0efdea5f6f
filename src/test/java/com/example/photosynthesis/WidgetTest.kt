/*
 * Checks the home-screen widgets and the quick-settings tile under Robolectric. setUp starts
 * WorkManager without running work, points the app at the NAS and turns autoSync on. The widget
 * test draws both widgets through the shadow AppWidgetManager and waits until they render. It then
 * clicks pause on the small widget and checks the large one, and clicks sync on the large widget
 * and finds the queued unique work. The tile test starts from autoSync on, so the tile reads
 * ACTIVE, and toggles it twice.
 */
package com.example.photosynthesis

import android.appwidget.AppWidgetManager
import android.content.Context
import android.service.quicksettings.Tile
import android.view.View
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class WidgetTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        // Queued work is not run: the tests look at what reaches the scheduler.
        SchedTestEnv.initWorkManager(ctx, runWork = false)
        SchedTestEnv.pointAtNas(ctx)
        // The tile test relies on this: its first assertion expects STATE_ACTIVE before any click.
        AppSettings(ctx).autoSync = true
    }

    @Test
    fun widgetsRenderThroughTheirProvidersAndTheirButtonsReachTheScheduler() {
        val mgr = shadowOf(AppWidgetManager.getInstance(ctx))
        val small = mgr.createWidget(PhosyWidgetSmall::class.java, R.layout.widget_small)
        val large = mgr.createWidget(PhosyWidgetLarge::class.java, R.layout.widget_large)
        // Each waitFor poll calls this again. The !! fails the test at once if the layout has no
        // such id.
        fun text(widget: Int, view: Int) =
            mgr.getViewFor(widget).findViewById<TextView>(view)!!.text.toString()
        val upToDate = AppLocale.str(ctx, R.string.ui_w_uptodate)
        // The views are set in build's order on the refresh's thread; the failure count comes last.
        val noFail = AppLocale.str(ctx, R.string.ui_w_no_fail)
        // Polling on w_fails waits for the last view to be set, so the later assertions read a
        // fully drawn widget.
        SchedTestEnv.waitFor("the large widget drawn") { text(large, R.id.w_fails) == noFail }
        assertEquals(upToDate, text(large, R.id.w_status))
        // The small one carries the NAS dot before its status line.
        assertEquals("● $upToDate", text(small, R.id.w_status))
        assertEquals(AppLocale.str(ctx, R.string.ui_w_sync), text(small, R.id.w_sync))
        assertEquals(AppLocale.str(ctx, R.string.ui_w_pause), text(large, R.id.w_pause))
        assertEquals(AppLocale.str(ctx, R.string.ui_w_last_none), text(large, R.id.w_last))

        // Pause is clicked on the small widget but read back from the large one, so the effect has
        // to pass through the shared paused state and redraw both.
        mgr.getViewFor(small).findViewById<View>(R.id.w_pause)!!.performClick()
        SchedTestEnv.waitFor("the pause shown") {
            text(large, R.id.w_pause) == AppLocale.str(ctx, R.string.ui_w_resume)
        }
        assertTrue(WidgetState.isPaused(ctx))
        // Only the start of the status is matched against the resource, not the whole line.
        assertTrue(NasLink.startsWithRes(ctx, text(large, R.id.w_status), R.string.ui_w_paused_until))

        // Since runWork is false, the manual request stays queued under SyncScheduler.MANUAL.
        // get() blocks until the info list is ready.
        mgr.getViewFor(large).findViewById<View>(R.id.w_sync)!!.performClick()
        SchedTestEnv.waitFor("the manual run queued") {
            WorkManager.getInstance(ctx).getWorkInfosForUniqueWork(SyncScheduler.MANUAL).get().isNotEmpty()
        }
    }

    @Test
    fun tileClickTogglesAutoSyncAndItsStateFollows() {
        val service = Robolectric.setupService(SyncTileService::class.java)
        service.onStartListening()
        assertEquals(Tile.STATE_ACTIVE, service.qsTile.state)

        // Each click flips autoSync and redraws the tile: on becomes off, then back to on at the
        // second click.
        service.onClick()
        assertFalse(AppSettings(ctx).autoSync)
        assertEquals(Tile.STATE_INACTIVE, service.qsTile.state)
        assertEquals(AppLocale.str(ctx, R.string.ui_w_auto_off), service.qsTile.subtitle)

        service.onClick()
        assertTrue(AppSettings(ctx).autoSync)
        assertEquals(Tile.STATE_ACTIVE, service.qsTile.state)
    }
}
