/*
 * Robolectric tests of the background side of sync: a WorkManager run with the NAS down, a network
 * broadcast reaching the scheduler, and the to-do notification. setUp prepares WorkManager, the
 * MediaStore replacement, one sync folder and Wi-Fi; each test then points at the NAS and checks
 * stored settings, the shadow NotificationManager, the widget text and the unique work names
 * queued.
 */
package com.example.photosynthesis

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkInfo
import androidx.work.WorkManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class SyncWorkerTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so each access reads the shadow of the current NotificationManager.
     */
    private val nm get() = shadowOf(ctx.getSystemService(NotificationManager::class.java))

    @Before
    fun setUp() {
        SchedTestEnv.initWorkManager(ctx)
        ScreensMediaStore.install()
        AppSettings(ctx).folders = setOf("DCIM/Camera/")
        SchedTestEnv.onWifi(ctx)
    }

    @Test
    fun unreachableNasGivesTheWaitingStatusNotificationAndRetry() {
        SchedTestEnv.pointAtNas(ctx, down = true)
        AppSettings(ctx).autoSync = true
        // The run itself succeeds even with the NAS down; the wait is recorded in settings and a
        // retry is queued.
        assertEquals(WorkInfo.State.SUCCEEDED, SchedTestEnv.runManual(ctx).state)

        val s = AppSettings(ctx)
        assertTrue(s.nasWaiting)
        // single() requires exactly one notification whose text NasLink.isWaiting accepts.
        val text = nm.allNotifications.mapNotNull { it.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString() }
            .single { NasLink.isWaiting(ctx, it) }
        // The widget shows the same text as the notification while the NAS is away.
        assertEquals(text, WidgetState.statusText(ctx))
        // First wait: the retry goes under the name of odd attempts.
        assertEquals(1, s.waitCount)
        // With waitCount 1, the retry must be queued under NAS_RETRY_B.
        assertTrue(WorkManager.getInstance(ctx).getWorkInfosForUniqueWork(SyncScheduler.NAS_RETRY_B).get().isNotEmpty())
    }

    @Test
    fun aNetworkChangeReachesTheSchedulerThroughTheWatchReceiver() {
        AppSettings(ctx).autoSync = true
        ctx.sendBroadcast(Intent("com.example.photosynthesis.NETWORK_CHANGED").setClass(ctx, NetworkChangeReceiver::class.java))
        // Idling the main looper delivers the broadcast before the queued work is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(WorkManager.getInstance(ctx).getWorkInfosForUniqueWork(SyncScheduler.NET_CHANGE).get().isNotEmpty())
    }

    @Test
    fun todoNotificationCountsOriginalsReadyToFreeStillOnThePhone() {
        SchedTestEnv.pointAtNas(ctx)
        val ids = listOf("a.jpg", "b.jpg").map { ScreensMediaStore.add(ctx, "DCIM/Camera/", it).lastPathSegment!!.toLong() }
        // 13 is ready too but no longer on the phone.
        SentDb(ctx).setStatus(ids + 13L, "NAS_READY")
        runBlocking { PendingActions.notify(ctx) }

        val todo = nm.allNotifications.single()
        assertEquals(AppLocale.str(ctx, R.string.todo_notif, AppLocale.str(ctx, R.string.todo_n_ready, 2)),
            todo.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }
}
