package com.example.photosynthesis

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.MediaStore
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
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class SyncWorkerTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val nm get() = shadowOf(ctx.getSystemService(NotificationManager::class.java))

    /** Photos of one folder in MediaStore's image collection (listMedia's columns). */
    class Photos : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?,
                           args: Array<out String>?, sort: String?): Cursor {
            val c = MatrixCursor(arrayOf("_id", "_display_name", "mime_type", "relative_path",
                "date_added", "datetaken", "_size", "date_modified"))
            if (uri.pathSegments.contains("images")) for (id in ids)
                if (args.orEmpty().any { it == FOLDER || FOLDER.startsWith(it.removeSuffix("%")) && it.endsWith("%") })
                    c.addRow(arrayOf(id, "IMG_$id.jpg", "image/jpeg", FOLDER, 1_700_000_000L, 0L, 10L, 0L))
            return c
        }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

        companion object {
            const val FOLDER = "DCIM/Camera/"
            var ids = listOf<Long>()
        }
    }

    @Before
    fun setUp() {
        SchedTestEnv.initWorkManager(ctx)
        shadowOf(ctx as Application).grantPermissions(
            Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        AppSettings(ctx).folders = setOf(Photos.FOLDER)
        SchedTestEnv.onWifi(ctx)
    }

    private fun runManual(): WorkInfo {
        SyncScheduler.startManual(ctx)
        var info: WorkInfo? = null
        SchedTestEnv.waitFor("the manual run") {
            info = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork(SyncScheduler.MANUAL).get().firstOrNull()
            info?.state?.isFinished == true
        }
        return info!!
    }

    @Test
    fun unreachableNasGivesTheWaitingStatusNotificationAndRetry() {
        SchedTestEnv.pointAtNas(ctx, down = true)
        AppSettings(ctx).autoSync = true
        assertEquals(WorkInfo.State.SUCCEEDED, runManual().state)

        val s = AppSettings(ctx)
        assertTrue(s.nasWaiting)
        val text = nm.allNotifications.mapNotNull { it.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString() }
            .single { NasLink.isWaiting(ctx, it) }
        // The widget shows the same text as the notification while the NAS is away.
        assertEquals(text, WidgetState.statusText(ctx))
        // First wait: the retry goes under the name of odd attempts.
        assertEquals(1, s.waitCount)
        assertTrue(WorkManager.getInstance(ctx).getWorkInfosForUniqueWork(SyncScheduler.NAS_RETRY_B).get().isNotEmpty())
    }

    @Test
    fun todoNotificationCountsOriginalsReadyToFreeStillOnThePhone() {
        SchedTestEnv.pointAtNas(ctx)
        Photos.ids = listOf(11L, 12L)
        Robolectric.setupContentProvider(Photos::class.java, MediaStore.AUTHORITY)
        // 13 is ready too but no longer on the phone.
        SentDb(ctx).setStatus(listOf(11L, 12L, 13L), "NAS_READY")
        runBlocking { PendingActions.notify(ctx) }

        val todo = nm.allNotifications.single()
        assertEquals(AppLocale.str(ctx, R.string.todo_notif, AppLocale.str(ctx, R.string.todo_n_ready, 2)),
            todo.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }
}
