/*
 * Plays two devices of two users on one NAS by switching this phone between them with become,
 * which wipes settings and sent.db and then sets the NAS, user, device, the single chosen folder
 * and acceptance of pushes. The first test pushes a folder from A to B, then checks the copy, the
 * favourite offered on it and the withdrawal B can dismiss. The second checks that a reduce-mode
 * push arrives as a reduced copy. The third wipes A's data and checks that the next sync restores
 * rules and statuses and relinks already-sent files rather than uploading them. In the first two,
 * B syncs first, so its rules file exists when A pushes to it.
 */
package com.example.photosynthesis

import android.content.ContentValues
import android.content.Context
import android.provider.MediaStore
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/**
 * Two devices of two users against the one NAS stand-in (stubs/nas.sh). The test's phone plays
 * each device in turn; taking the other role clears the app's data, as a fresh install does.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RulesSyncTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * nanoTime in base 36 makes device and user names unique per run, so folders left on the NAS
     * by earlier runs cannot collide.
     */
    private val n = System.nanoTime().toString(36)
    private val devA = "A$n"
    private val devB = "B$n"

    @Before
    fun setUp() {
        ScreensMediaStore.install()
        // Sync conditions want Wi-Fi, so every test starts on an unmetered Wi-Fi with internet.
        SchedTestEnv.onWifi(ctx)
    }

    /** This phone becomes [device] of user [user], with its app data cleared. */
    private fun become(device: String, user: String, folder: String) {
        // The wipe comes before pointAtNas and the settings below, which write their values
        // afresh; the order also leaves no setting from the other role.
        ctx.getSharedPreferences("photosynthesis_settings", Context.MODE_PRIVATE).edit().clear().commit()
        ctx.deleteDatabase("sent.db")
        SchedTestEnv.pointAtNas(ctx)
        val s = AppSettings(ctx)
        s.nasUserDir = user
        s.deviceName = device
        s.folders = setOf(folder)
        s.acceptPush = true
    }

    /**
     * Blocks until the sync suspends no more; the progress callback is ignored.
     */
    private fun sync() = runBlocking { SyncEngine.syncNow(ctx) {} }

    private fun received() = runBlocking { SyncEngine.listReceived(ctx) }

    @Test
    fun pushedFolderReachesTheOtherUserWithItsFavouriteAndItsWithdrawal() {
        become(devB, "ub$n", "DCIM/Camera/")
        sync() // B's rules file tells A who B is.

        become(devA, "ua$n", "DCIM/Trip/")
        // Without takenMs the photo is dated ten minutes ago.
        val photo = ScreensMediaStore.add(ctx, "DCIM/Trip/", "p$n.jpg")
        ctx.contentResolver.update(photo, ContentValues().apply { put(MediaStore.MediaColumns.IS_FAVORITE, 1) }, null, null)
        // Policies are keyed by the folder without a trailing slash, while the folders setting
        // keeps the slash.
        SentDb(ctx).setPolicy("DCIM/Trip", "SHARED", 0, 0L, push = true, targets = devB)
        sync()
        // Pushed files land under Shared/<sender user>_vers_<receiver user>/<sender
        // device>/<folder>/<name>.
        assertTrue(File(SchedTestEnv.share, "Shared/ua${n}_vers_ub$n/$devA/DCIM/Trip/p$n.jpg").exists())

        become(devB, "ub$n", "DCIM/Camera/")
        sync()
        val got = received().single { it.name == "p$n.jpg" }
        // A received copy's leaf is the sender's device followed by the sender's folder.
        assertEquals("$devA/DCIM/Trip", SyncEngine.leafOfReceived(got))
        // A's favourite is offered to B on its received copy.
        assertEquals(listOf(got.id), runBlocking { Favorites.applicableFromOthers(ctx) }.map { it.id })

        // A withdraws the push; B sees it pending, keeps the photo, and is not asked again.
        become(devA, "ua$n", "DCIM/Trip/")
        runBlocking {
            // become has just wiped A's data, so A's own rules are first reloaded from its
            // "<device>.json" file; newRules then rewrites the rule of the folder held in the
            // state.
            ReinstallGuard.restoreOwnRules(ctx, "$devA.json")
            newRules("SHARED", SentDb(ctx), 0, false, "", false, true, "ASK", mutableStateOf("DCIM/Trip"))
        }
        sync()
        become(devB, "ub$n", "DCIM/Camera/")
        // single() fails unless exactly one withdrawal is pending.
        val pending = runBlocking { RulesSync.pendingWithdrawals(ctx) }.single()
        assertEquals("DCIM/Trip", pending.folder)
        assertEquals(listOf(got.id), pending.items.map { it.id })
        RulesSync.dismiss(ctx, pending)
        assertTrue(runBlocking { RulesSync.pendingWithdrawals(ctx) }.isEmpty())
        // Dismissing the withdrawal leaves the received photo in place.
        assertTrue(received().any { it.id == got.id })
    }

    @Test
    fun reducePushReachesTheOtherUserAsAReducedCopy() {
        become(devB, "ub$n", "DCIM/Camera/")
        sync()
        become(devA, "ua$n", "DCIM/Trip/")
        ScreensMediaStore.add(ctx, "DCIM/Trip/", "r$n.jpg")
        SentDb(ctx).setPolicy("DCIM/Trip", "NAS_REDUCE", 0, 0L, push = true, targets = devB)
        sync()
        become(devB, "ub$n", "DCIM/Camera/")
        sync()
        // Matched by prefix, so the test does not assume the reduced copy keeps the original file
        // name.
        val got = received().single { it.name.startsWith("r$n") }
        // The name is the failure message, so a wrong item shows which file it was.
        assertTrue(got.name, ReduceEngine.isReducedItem(got))
        assertEquals("$devA/DCIM/Trip", SyncEngine.leafOfReceived(got))
    }

    @Test
    fun afterAReinstallTheNextSyncRestoresRulesAndStateAndRelinksInsteadOfUploading() {
        become(devA, "ua$n", "DCIM/Trip/")
        val kept = ScreensMediaStore.add(ctx, "DCIM/Trip/", "k$n.jpg")
        val sent = ScreensMediaStore.add(ctx, "DCIM/Trip/", "s$n.jpg")
        // The last segment of the uri is the row id, which the sent database uses as the media id.
        val keptId = kept.lastPathSegment!!.toLong()
        val sentId = sent.lastPathSegment!!.toLong()
        // Marking kept LOCAL_ONLY keeps it from being uploaded; the last assertion checks that it
        // never reaches the NAS.
        SentDb(ctx).setStatus(listOf(keptId), "LOCAL_ONLY")
        // A policy for a folder with no photos, there only to check that it is restored after the
        // wipe.
        SentDb(ctx).setPolicy("DCIM/Trip/Old", "LOCAL_ONLY", 0, 0L)
        sync()
        val onNas = File(SchedTestEnv.share, "ua$n/$devA/DCIM/Trip/s$n.jpg")
        assertTrue(onNas.exists())
        // Sets an old modification time on the uploaded file; an upload after the wipe would
        // change it, so an unchanged time shows the file was relinked.
        onNas.setLastModified(1_000_000_000_000L)

        // The same device and user with wiped data, as after a reinstall.
        become(devA, "ua$n", "DCIM/Trip/")
        sync()
        val db = SentDb(ctx)
        assertEquals("LOCAL_ONLY", db.allPolicies()["DCIM/Trip/Old"]?.mode)
        assertEquals("LOCAL_ONLY", db.allStatuses()[keptId])
        assertTrue(sentId in db.allSentIds())
        assertEquals(1_000_000_000_000L, onNas.lastModified())
        assertTrue(!File(SchedTestEnv.share, "ua$n/$devA/DCIM/Trip/k$n.jpg").exists())
    }
}
