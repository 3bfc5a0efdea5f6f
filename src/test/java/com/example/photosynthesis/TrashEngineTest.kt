/*
 * TrashEngine tests against the WebDAV test NAS, whose share is read straight from disk to check
 * each effect. Every instance uses its own nasUserDir, "t" plus the nano time, written with the
 * device name into the settings prefs before each test; cleanUp removes that user's folder and its
 * _Trash folder. The tests cover listing with sizes, trash and restore, text files under _System,
 * the dates index, empty-folder cleanup and a refused password.
 */
package com.example.photosynthesis

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.io.IOException
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

/** TrashEngine against the WebDAV stand-in (stubs/nas.sh start). */
@RunWith(AndroidJUnit4::class)
class TrashEngineTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * A fresh user folder per instance, so leftovers from another run cannot show up in the
     * listings.
     */
    private val user = "t" + System.nanoTime()
    private val leaf = "Pixel/DCIM/Camera"

    @Before
    fun pointAtStandIn() {
        SchedTestEnv.pointAtNas(context)
        // Written with commit, which is synchronous, so any AppSettings created afterwards reads
        // the device name and user folder.
        context.getSharedPreferences("photosynthesis_settings", Context.MODE_PRIVATE).edit()
            .putString("deviceName", "Pixel").putString("nasUserDir", user).commit()
    }

    @After
    fun cleanUp() {
        File(SchedTestEnv.share, user).deleteRecursively()
        File(SchedTestEnv.share, "_Trash/$user").deleteRecursively()
    }

    /**
     * Creates the folder path with MKCOL, then PUTs the bytes and returns the HTTP status, e.g.
     * 201 for a new file.
     */
    private fun put(leaf: String, name: String, bytes: ByteArray): Int {
        val s = AppSettings(context)
        val auth = TrashEngine.auth(s)
        TrashEngine.mkcolPath(s, auth, leaf)
        return TrashEngine.code(Request.Builder().url(TrashEngine.url(s, leaf, name))
            .header("Authorization", auth).put(bytes.toRequestBody("image/jpeg".toMediaType())).build())
    }

    @Test
    fun originalIsListedWithItsSizeTrashedAndRestoredUnlessItsNameIsTaken() = runBlocking {
        assertEquals(201, put(leaf, "IMG_1.jpg", ByteArray(1234)))
        assertTrue(File(SchedTestEnv.share, "$user/$leaf/IMG_1.jpg").isFile)
        // Files come as leaf-and-name pairs; meta is keyed by "leaf/name", with the size first.
        val (files, meta) = TrashEngine.listNasFilesWithMeta(context)
        assertEquals(listOf(leaf to "IMG_1.jpg"), files)
        assertEquals(1234L, meta["$leaf/IMG_1.jpg"]!!.first)

        // null means success; the file leaves the user folder and lands under _Trash with the
        // stored name the listing reports.
        assertNull(TrashEngine.moveToTrash(context, leaf, "IMG_1.jpg", "test"))
        assertFalse(File(SchedTestEnv.share, "$user/$leaf/IMG_1.jpg").exists())
        val entry = TrashEngine.list(context).single()
        assertEquals(leaf, entry.leaf)
        assertEquals("IMG_1.jpg", entry.originalName)
        assertTrue(File(SchedTestEnv.share, "_Trash/$user/$leaf/${entry.storedName}").isFile)

        // the name is taken again on the NAS: the restore is refused and nothing is overwritten
        put(leaf, "IMG_1.jpg", ByteArray(10))
        // The restore returns the NAS-exists error text and leaves the 10-byte file untouched.
        assertEquals(AppLocale.str(context, R.string.trash_err_exists_nas), TrashEngine.restore(context, entry))
        assertEquals(10L, File(SchedTestEnv.share, "$user/$leaf/IMG_1.jpg").length())
        File(SchedTestEnv.share, "$user/$leaf/IMG_1.jpg").delete()
        // Once the name is free the restore succeeds, the 1234-byte original is back, and the
        // trash is empty.
        assertNull(TrashEngine.restore(context, entry))
        assertEquals(1234L, File(SchedTestEnv.share, "$user/$leaf/IMG_1.jpg").length())
        assertTrue(TrashEngine.list(context).isEmpty())
    }

    @Test
    fun rulesTextIsWrittenAndReadBack() = runBlocking {
        val name = "$user.json"
        try {
            // null means the text was written; it lands under _System/_rules on the share.
            assertNull(TrashEngine.putText(context, "_rules", name, "{\"device\":\"Pixel\"}"))
            assertTrue(File(SchedTestEnv.share, "_System/_rules/$name").isFile)
            assertTrue(name in TrashEngine.listFiles(context, "_rules"))
            assertEquals("{\"device\":\"Pixel\"}", TrashEngine.getText(context, "_rules", name))
            // A file that does not exist reads as null rather than an error.
            assertNull(TrashEngine.getText(context, "_rules", "absent-$name"))
        } finally {
            File(SchedTestEnv.share, "_System/_rules/$name").delete()
        }
    }

    @Test
    fun datesIndexIsMergedAndRead() = runBlocking {
        put(leaf, "a.jpg", ByteArray(1))
        assertTrue(TrashEngine.addDates(context, mapOf("a.jpg" to 1000L), arrayOf(leaf)))
        // A second call merges into the index: a.jpg from the first call stays, b.jpg is added,
        // and c.jpg with date 0 is not kept.
        assertTrue(TrashEngine.addDates(context, mapOf("b.jpg" to 2000L, "c.jpg" to 0L), arrayOf(leaf)))
        assertEquals(mapOf("a.jpg" to 1000L, "b.jpg" to 2000L), TrashEngine.readDatesIndex(context, leaf))
        assertEquals(2000L, TrashEngine.dateFor(context, leaf, "b.jpg"))
        // second read comes from the cache
        assertEquals(1000L, TrashEngine.dateFor(context, leaf, "a.jpg"))
        // c.jpg was given 0, so it has no date.
        assertNull(TrashEngine.dateFor(context, leaf, "c.jpg"))
    }

    @Test
    fun emptyFoldersAreFoundAndOnlyTheyAreDeleted() = runBlocking {
        val s = AppSettings(context)
        TrashEngine.mkcolPath(s, TrashEngine.auth(s), "Pixel/Old/Sub")
        put("Pixel/Full/Sub", "x.jpg", ByteArray(1))
        // Listing fills lastEmptyDirs as a side effect: Pixel/Old holds only an empty Sub, so both
        // count as empty, while Pixel/Full holds a file.
        TrashEngine.listNasFiles(context)
        assertEquals(listOf("Pixel/Old", "Pixel/Old/Sub"), TrashEngine.lastEmptyDirs.sorted())

        // Pixel/Full is passed on purpose: it is refused, and the two empty entries give a deleted
        // count of 1 while the file under Full stays.
        val r = TrashEngine.deleteEmptyDirs(context, TrashEngine.lastEmptyDirs + "Pixel/Full")
        assertEquals(1, r.deleted)
        assertEquals(listOf("Pixel/Full"), r.refused)
        assertFalse(File(SchedTestEnv.share, "$user/Pixel/Old").exists())
        assertTrue(File(SchedTestEnv.share, "$user/Pixel/Full/Sub/x.jpg").isFile)
    }

    @Test
    fun listingIsRefusedForAWrongPassword() = runBlocking {
        AppSettings(context).password = "wrong"
        try {
            // With the wrong password list throws an IOException naming 401, while listDir returns
            // null instead of throwing.
            TrashEngine.list(context)
            fail("listing with a wrong password")
        } catch (e: IOException) {
            assertTrue(e.message!!.contains("401"))
        }
        val s = AppSettings(context)
        assertNull(TrashEngine.listDir(TrashEngine.url(s), TrashEngine.auth(s)))
    }
}
