package com.example.photosynthesis

import android.Manifest
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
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
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Two devices of two users against the one NAS stand-in (stubs/nas.sh). The test's phone plays
 * each device in turn; taking the other role clears the app's data, as a fresh install does.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RulesSyncTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val share = File(System.getenv("PHOSY_NAS_ROOT") ?: "/tmp/phosy-nas", "photos")
    private val n = System.nanoTime().toString(36)
    private val devA = "A$n"
    private val devB = "B$n"

    @Before
    fun setUp() {
        Robolectric.setupContentProvider(Phone::class.java, MediaStore.AUTHORITY)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        val cm = ctx.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /** The phone's MediaStore: rows with their files, favourites, and what the app writes (downloads). */
    class Phone : ContentProvider() {
        private lateinit var db: SQLiteDatabase
        override fun onCreate(): Boolean {
            db = SQLiteDatabase.create(null)
            for (t in listOf("images", "video")) db.execSQL("CREATE TABLE $t (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "_display_name TEXT, mime_type TEXT, relative_path TEXT, date_added INTEGER, datetaken INTEGER, " +
                "_size INTEGER DEFAULT 0, date_modified INTEGER, is_favorite INTEGER DEFAULT 0, is_pending INTEGER DEFAULT 0, _data TEXT)")
            return true
        }
        private fun table(uri: Uri) = if ("video" in uri.pathSegments) "video" else "images"
        private fun where(uri: Uri, sel: String?) = listOfNotNull(sel?.takeIf { it.isNotBlank() }?.let { "($it)" },
            uri.lastPathSegment?.toLongOrNull()?.let { "_id = $it" }).joinToString(" AND ").ifEmpty { null }
        override fun query(uri: Uri, p: Array<out String>?, sel: String?, args: Array<out String>?, sort: String?): Cursor =
            db.query(table(uri), p, where(uri, sel), args, null, null, sort)
        override fun insert(uri: Uri, values: ContentValues?): Uri {
            val v = ContentValues(values)
            if (!v.containsKey("date_added")) v.put("date_added", System.currentTimeMillis() / 1000)
            v.put("_data", File.createTempFile("media", v.getAsString("_display_name")).path)
            return ContentUris.withAppendedId(uri, db.insert(table(uri), null, v))
        }
        override fun update(uri: Uri, values: ContentValues?, sel: String?, args: Array<out String>?) =
            db.update(table(uri), values, where(uri, sel), args)
        override fun delete(uri: Uri, sel: String?, args: Array<out String>?) = db.delete(table(uri), where(uri, sel), args)
        override fun getType(uri: Uri): String? = null
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
            val path = query(uri, arrayOf("_data"), null, null, null).use { it.moveToFirst(); it.getString(0) }
            return ParcelFileDescriptor.open(File(path), ParcelFileDescriptor.parseMode(mode))
        }
    }

    /** Adds the photo [name] in [folder] of this phone; returns its uri. */
    private fun addPhoto(folder: String, name: String): Uri {
        val bytes = GalleryMediaStore.jpeg()
        val now = System.currentTimeMillis()
        val uri = ctx.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put("_display_name", name); put("mime_type", "image/jpeg"); put("relative_path", folder)
            put("date_added", now / 1000 - 600); put("datetaken", now); put("_size", bytes.size); put("date_modified", now / 1000)
        })!!
        ctx.contentResolver.openOutputStream(uri)!!.use { it.write(bytes) }
        return uri
    }

    /** This phone becomes [device] of user [user], with its app data cleared. */
    private fun become(device: String, user: String, folder: String) {
        ctx.getSharedPreferences("photosynthesis_settings", Context.MODE_PRIVATE).edit().clear().commit()
        ctx.deleteDatabase("sent.db")
        val s = AppSettings(ctx)
        s.baseUrl = "http://127.0.0.1:18080/photos/"
        s.user = "phosy"
        s.password = "phosy-pass"
        s.nasUserDir = user
        s.deviceName = device
        s.folders = setOf(folder)
        s.acceptPush = true
    }

    private fun sync() = runBlocking { SyncEngine.syncNow(ctx) {} }

    private fun received() = runBlocking { SyncEngine.listReceived(ctx) }

    @Test
    fun pushedFolderReachesTheOtherUserWithItsFavouriteAndItsWithdrawal() {
        become(devB, "ub$n", "DCIM/Camera/")
        sync() // B's rules file tells A who B is.

        become(devA, "ua$n", "DCIM/Trip/")
        val photo = addPhoto("DCIM/Trip/", "p$n.jpg")
        ctx.contentResolver.update(photo, ContentValues().apply { put(MediaStore.MediaColumns.IS_FAVORITE, 1) }, null, null)
        SentDb(ctx).setPolicy("DCIM/Trip", "SHARED", 0, 0L, push = true, targets = devB)
        sync()
        assertTrue(File(share, "Shared/ua${n}_vers_ub$n/$devA/DCIM/Trip/p$n.jpg").exists())

        become(devB, "ub$n", "DCIM/Camera/")
        sync()
        val got = received().single { it.name == "p$n.jpg" }
        assertEquals("$devA/DCIM/Trip", SyncEngine.leafOfReceived(got))
        // A's favourite is offered to B on its received copy.
        assertEquals(listOf(got.id), runBlocking { Favorites.applicableFromOthers(ctx) }.map { it.id })

        // A withdraws the push; B sees it pending, keeps the photo, and is not asked again.
        become(devA, "ua$n", "DCIM/Trip/")
        runBlocking {
            ReinstallGuard.restoreOwnRules(ctx, "$devA.json")
            newRules("SHARED", SentDb(ctx), 0, false, "", false, true, "ASK", mutableStateOf("DCIM/Trip"))
        }
        sync()
        become(devB, "ub$n", "DCIM/Camera/")
        val pending = runBlocking { RulesSync.pendingWithdrawals(ctx) }.single()
        assertEquals("DCIM/Trip", pending.folder)
        assertEquals(listOf(got.id), pending.items.map { it.id })
        RulesSync.dismiss(ctx, pending)
        assertTrue(runBlocking { RulesSync.pendingWithdrawals(ctx) }.isEmpty())
        assertTrue(received().any { it.id == got.id })
    }

    @Test
    fun reducePushReachesTheOtherUserAsAReducedCopy() {
        become(devB, "ub$n", "DCIM/Camera/")
        sync()
        become(devA, "ua$n", "DCIM/Trip/")
        addPhoto("DCIM/Trip/", "r$n.jpg")
        SentDb(ctx).setPolicy("DCIM/Trip", "NAS_REDUCE", 0, 0L, push = true, targets = devB)
        sync()
        become(devB, "ub$n", "DCIM/Camera/")
        sync()
        val got = received().single { it.name.startsWith("r$n") }
        assertTrue(got.name, ReduceEngine.isReducedItem(got))
        assertEquals("$devA/DCIM/Trip", SyncEngine.leafOfReceived(got))
    }

    @Test
    fun afterAReinstallTheNextSyncRestoresRulesAndStateAndRelinksInsteadOfUploading() {
        become(devA, "ua$n", "DCIM/Trip/")
        val kept = addPhoto("DCIM/Trip/", "k$n.jpg")
        val sent = addPhoto("DCIM/Trip/", "s$n.jpg")
        val keptId = kept.lastPathSegment!!.toLong()
        val sentId = sent.lastPathSegment!!.toLong()
        SentDb(ctx).setStatus(listOf(keptId), "LOCAL_ONLY")
        SentDb(ctx).setPolicy("DCIM/Trip/Old", "LOCAL_ONLY", 0, 0L)
        sync()
        val onNas = File(share, "ua$n/$devA/DCIM/Trip/s$n.jpg")
        assertTrue(onNas.exists())
        onNas.setLastModified(1_000_000_000_000L)

        become(devA, "ua$n", "DCIM/Trip/")
        sync()
        val db = SentDb(ctx)
        assertEquals("LOCAL_ONLY", db.allPolicies()["DCIM/Trip/Old"]?.mode)
        assertEquals("LOCAL_ONLY", db.allStatuses()[keptId])
        assertTrue(sentId in db.allSentIds())
        assertEquals(1_000_000_000_000L, onNas.lastModified())
        assertTrue(!File(share, "ua$n/$devA/DCIM/Trip/k$n.jpg").exists())
    }
}
