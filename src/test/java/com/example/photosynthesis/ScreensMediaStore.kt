/*
 * Serves the MediaStore authority from an in-memory SQLite table, with each row's bytes in its own
 * temporary file. Through the resolver, add inserts a row; insert creates an empty backing file
 * and stores its path in _data; add then writes the bytes, which openFile routes to that file.
 * Every query first copies each file's length into _size, so sizes follow writes made after the
 * insert. The collection comes from the uri path (images is media_type 1, video 3, anything else
 * sees every row), and a numeric last segment narrows to that row.
 */
package com.example.photosynthesis

import android.Manifest
import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.res.AssetFileDescriptor
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The phone's MediaStore for the tests: one "files" table seen through the images, video and files
 * collections (media_type 1 and 3) with the columns the app reads, a file behind each row (its
 * size column follows the file), and a JPEG thumbnail for any request with a size.
 */
class ScreensMediaStore : ContentProvider() {
    /**
     * Filled by onCreate; created with no path, so the table lives in memory only and goes with
     * this provider instance.
     */
    private lateinit var db: SQLiteDatabase
    /**
     * Holds the backing files and the thumbnails.
     */
    private lateinit var dir: File

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _display_name TEXT, mime_type TEXT, " +
            "relative_path TEXT, date_added INTEGER, datetaken INTEGER, _size INTEGER DEFAULT 0, date_modified INTEGER, " +
            "media_type INTEGER, _data TEXT, is_favorite INTEGER DEFAULT 0, is_pending INTEGER DEFAULT 0, " +
            "orientation INTEGER DEFAULT 0, width INTEGER DEFAULT 0, height INTEGER DEFAULT 0, duration INTEGER DEFAULT 0, " +
            "bucket_display_name TEXT)")
        dir = Files.createTempDirectory("media").toFile()
        return true
    }

    /**
     * Null for any other path, such as the files collection, so where adds no media_type clause
     * and every row is seen.
     */
    private fun type(uri: Uri) = when {
        "images" in uri.pathSegments -> 1
        "video" in uri.pathSegments -> 3
        else -> null
    }

    /**
     * Example: a call on …/images/media/5 with selection "a = ?" gives "(a = ?) AND media_type = 1
     * AND _id = 5". The parentheses stop an OR in the caller's selection from escaping the added
     * clauses. With no parts the result is null, which SQLite treats as every row.
     */
    private fun where(uri: Uri, sel: String?): String? = listOfNotNull(
        sel?.takeIf { it.isNotBlank() }?.let { "($it)" },
        type(uri)?.let { "media_type = $it" },
        uri.lastPathSegment?.toLongOrNull()?.let { "_id = $it" },
    ).joinToString(" AND ").ifEmpty { null }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        // Refreshes _size for all rows on every query, including the ones getType and openFile
        // make.
        db.rawQuery("SELECT _id, _data FROM files", null).use { c ->
            while (c.moveToNext()) db.execSQL("UPDATE files SET _size = ? WHERE _id = ?", arrayOf(File(c.getString(1)).length(), c.getLong(0)))
        }
        // The caller's args bind only to the caller's placeholders; the added clauses hold literal
        // numbers.
        return db.query("files", projection, where(uri, selection), args, null, null, sort)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        // media_type follows the collection inserted into; an insert through the files collection
        // stores null.
        val v = ContentValues(values).apply { put("media_type", type(uri)) }
        // date_added is in seconds, and a value the caller gave is kept.
        if (!v.containsKey("date_added")) v.put("date_added", System.currentTimeMillis() / 1000)
        // The nanoTime prefix keeps files with the same display name apart; the file starts empty.
        v.put("_data", File(dir, "${System.nanoTime()}-" + v.getAsString("_display_name")).apply { createNewFile() }.path)
        return ContentUris.withAppendedId(uri, db.insert("files", null, v))
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int =
        db.update("files", values, where(uri, selection), args)

    override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int =
        db.delete("files", where(uri, selection), args)

    /**
     * The mime type of the first matching row, or null when none matches.
     */
    override fun getType(uri: Uri): String? =
        query(uri, arrayOf("mime_type"), null, null, null).use { if (it.moveToFirst()) it.getString(0) else null }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        // A uri with no row fails with FileNotFoundException, the exception resolver callers of
        // openFile handle.
        val path = query(uri, arrayOf("_data"), null, null, null).use { if (it.moveToFirst()) it.getString(0) else null }
            ?: throw java.io.FileNotFoundException(uri.toString())
        // parseMode turns mode strings such as "r", "w" or "rw" into ParcelFileDescriptor flags.
        return ParcelFileDescriptor.open(File(path), ParcelFileDescriptor.parseMode(mode))
    }

    override fun openTypedAssetFile(uri: Uri, mimeTypeFilter: String, opts: Bundle?): AssetFileDescriptor? {
        // Only requests carrying EXTRA_SIZE, as ContentResolver.loadThumbnail sends, get a
        // thumbnail; other typed opens go to ContentProvider's own handling.
        if (opts?.containsKey(ContentResolver.EXTRA_SIZE) != true) return super.openTypedAssetFile(uri, mimeTypeFilter, opts)
        // The thumbnail is always the default picture, whatever size was asked for and whatever
        // the row holds, and it is rewritten on each request.
        val thumb = File(dir, "thumb-${uri.lastPathSegment}.jpg").apply { writeBytes(jpeg()) }
        return AssetFileDescriptor(ParcelFileDescriptor.open(thumb, ParcelFileDescriptor.MODE_READ_ONLY), 0, thumb.length())
    }

    companion object {
        /** Registers the store and grants the media permissions. */
        fun install() {
            // Each call sets up a new provider through onCreate, so a test that calls install
            // starts with an empty table and a new folder.
            Robolectric.setupContentProvider(ScreensMediaStore::class.java, MediaStore.AUTHORITY)
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.READ_EXTERNAL_STORAGE)
        }

        /** A small JPEG picture. */
        fun jpeg(w: Int = 64, h: Int = 48): ByteArray = ByteArrayOutputStream().also {
            // A single flat colour, compressed as JPEG at quality 90.
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(40, 120, 200)) }
                .compress(Bitmap.CompressFormat.JPEG, 90, it)
        }.toByteArray()

        /** Adds [name] with [bytes] in [folder] (e.g. "DCIM/Camera/"), taken at [takenMs]; returns its uri. */
        fun add(context: Context, folder: String, name: String, takenMs: Long = System.currentTimeMillis() - 600_000,
                bytes: ByteArray = jpeg(), video: Boolean = false): Uri {
            // video chooses both the collection, and with it media_type 3, and the mime type.
            val col = if (video) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            val uri = context.contentResolver.insert(col, ContentValues().apply {
                put("_display_name", name); put("relative_path", folder)
                put("mime_type", if (video) "video/mp4" else "image/jpeg")
                // date_added and date_modified are in seconds and datetaken in millis: takenMs
                // 90_500 stores 90, 90 and 90500.
                put("date_added", takenMs / 1000); put("date_modified", takenMs / 1000); put("datetaken", takenMs)
            })!!
            // The write goes through openFile to the row's file, so the next query reports the new
            // size.
            context.contentResolver.openOutputStream(uri)!!.use { it.write(bytes) }
            return uri
        }
    }
}
