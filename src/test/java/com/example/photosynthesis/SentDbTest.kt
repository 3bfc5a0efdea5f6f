/*
 * Exercises SentDb directly. A sent record must be readable through each of its lookups, and a
 * reduced copy must be found both by its media id and among the known NAS files. The trash queue
 * must ignore a duplicate and empty on unqueue, while favourite keys and withdrawals must be
 * stored and forgotten. Opening a database file from schema version 3 must upgrade it and derive
 * the NAS leaf of a record from its folder.
 */
package com.example.photosynthesis

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SentDbTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Built before any test runs, yet the upgrade test writes its old file afterwards, so the
     * database file is opened on the first query, not here.
     */
    private val db = SentDb(context)

    @Test
    fun sentItemIsReadBackByItsReaders() {
        db.markSent(7L, "a.jpg", "DCIM/Camera/", "Pixel/DCIM/Camera", 1234L, 99L)
        assertEquals("Pixel/DCIM/Camera", db.nasLeafFor(7L))
        // Looked up by the folder without its trailing slash, though markSent stored
        // "DCIM/Camera/".
        assertEquals("Pixel/DCIM/Camera", db.nasLeafOfFolder("DCIM/Camera"))
        // The argument is the set of media ids still on the phone; only records whose id is in it
        // count.
        assertEquals(setOf("Pixel/DCIM/Camera" to "a.jpg"), db.knownNasFiles(setOf(7L)))
        // A media id gone from the phone no longer counts as known.
        assertTrue(db.knownNasFiles(emptySet()).isEmpty())
        // A reduced copy is known under its leaf and NAS name.
        db.markReduced("content://media/external/images/media/9", "Pixel/DCIM/Camera", "b.jpg")
        // The reduced copy counts under id 9, the last segment of its uri.
        assertEquals(setOf("Pixel/DCIM/Camera" to "a.jpg", "Pixel/DCIM/Camera" to "b.jpg"),
            db.knownNasFiles(setOf(7L, 9L)))
        // The third element of the result is the copy's name on the NAS.
        assertEquals("b.jpg", db.findReducedByMediaId(9L)?.third)
    }

    @Test
    fun queuedTrashItemStaysUntilUnqueued() {
        db.queueTrash(listOf("Pixel/DCIM/Camera" to "a.jpg"))
        // Queuing the same pair again leaves a single entry.
        db.queueTrash(listOf("Pixel/DCIM/Camera" to "a.jpg"))
        assertEquals(listOf("Pixel/DCIM/Camera" to "a.jpg"), db.queuedTrash())
        db.unqueueTrash("Pixel/DCIM/Camera", "a.jpg")
        assertEquals(0, db.trashQueueCount())
    }

    @Test
    fun favouritesAndWithdrawalsAreStoredAndForgotten() {
        db.favRemember(listOf("i1", "i2"))
        db.favSetPath("i1", "Pixel/DCIM/Camera/a.jpg")
        // Forgetting by path drops the key the path was set on, i1, and leaves i2.
        db.favForgetPath("Pixel/DCIM/Camera/a.jpg")
        assertEquals(setOf("i2"), db.favKeys())
        db.favForget(listOf("i2"))
        assertTrue(db.favKeys().isEmpty())

        db.setWithdraw("DCIM/Trip", "AUTO", 1700000000L)
        assertEquals("AUTO" to 1700000000L, db.allWithdrawals()["DCIM/Trip"])
        db.clearWithdraw("DCIM/Trip")
        assertNull(db.allWithdrawals()["DCIM/Trip"])
    }

    @Test
    fun anUpgradeFromVersionThreeTakesTheLeafOfAFolderEndingInASlash() {
        // Creates the databases folder, as it need not exist before the first database is opened.
        val path = context.getDatabasePath("sent.db").apply { parentFile?.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(path, null).use { old ->
            old.execSQL("CREATE TABLE sent (media_id INTEGER PRIMARY KEY, name TEXT NOT NULL, folder TEXT NOT NULL, sent_at INTEGER NOT NULL)")
            old.execSQL("CREATE TABLE media_status (media_id INTEGER PRIMARY KEY, status TEXT NOT NULL)")
            old.execSQL("INSERT INTO sent VALUES (?, ?, ?, ?)", arrayOf(7L, "a.jpg", "DCIM/Camera/", 1L))
            // Marking the file as version 3 makes the next open through SentDb run the upgrade
            // from that version.
            old.version = 3
        }
        // The upgrade derives the leaf from "DCIM/Camera/" as its last segment, ignoring the
        // trailing slash, which gives "Camera".
        assertEquals("Camera", db.nasLeafFor(7L))
    }
}
