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
import android.provider.MediaStore
import java.io.File
import java.nio.file.Files
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The phone's MediaStore for the screen tests: one "files" table seen through the images, video
 * and files collections (media_type 1 and 3), with a file behind each row.
 */
class ScreensMediaStore : ContentProvider() {
    private lateinit var db: SQLiteDatabase
    private lateinit var dir: File

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _display_name TEXT, mime_type TEXT, " +
            "relative_path TEXT, date_added INTEGER, datetaken INTEGER, _size INTEGER, date_modified INTEGER, " +
            "media_type INTEGER, _data TEXT)")
        dir = Files.createTempDirectory("media").toFile()
        return true
    }

    private fun type(uri: Uri) = when {
        "images" in uri.pathSegments -> 1
        "video" in uri.pathSegments -> 3
        else -> null
    }

    private fun where(uri: Uri, sel: String?): String? = listOfNotNull(
        sel?.takeIf { it.isNotBlank() }?.let { "($it)" },
        type(uri)?.let { "media_type = $it" },
        uri.lastPathSegment?.toLongOrNull()?.let { "_id = $it" },
    ).joinToString(" AND ").ifEmpty { null }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
        db.query("files", projection, where(uri, selection), args, null, null, sort)

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val v = ContentValues(values).apply { put("media_type", type(uri)) }
        val file = File(dir, "${System.nanoTime()}-" + v.getAsString("_display_name"))
        file.writeBytes(v.getAsByteArray("bytes") ?: ByteArray(0))
        v.remove("bytes")
        v.put("_data", file.path)
        return ContentUris.withAppendedId(uri, db.insert("files", null, v))
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int =
        db.update("files", values, where(uri, selection), args)

    override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int =
        db.delete("files", where(uri, selection), args)

    override fun getType(uri: Uri): String? = null

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val path = query(uri, arrayOf("_data"), null, null, null).use { it.moveToFirst(); it.getString(0) }
        return ParcelFileDescriptor.open(File(path), ParcelFileDescriptor.parseMode(mode))
    }

    companion object {
        /** Registers the store and grants the media permissions. */
        fun install() {
            Robolectric.setupContentProvider(ScreensMediaStore::class.java, MediaStore.AUTHORITY)
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        }

        /** Adds [name] of [size] bytes in [folder] (e.g. "DCIM/Camera/"), taken at [takenMs]; returns its uri. */
        fun add(context: Context, folder: String, name: String, takenMs: Long, size: Int = 100, video: Boolean = false): Uri {
            val col = if (video) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            return context.contentResolver.insert(col, ContentValues().apply {
                put("_display_name", name); put("relative_path", folder)
                put("mime_type", if (video) "video/mp4" else "image/jpeg")
                put("date_added", takenMs / 1000); put("date_modified", takenMs / 1000); put("datetaken", takenMs)
                put("_size", size); put("bytes", ByteArray(size))
            })!!
        }
    }
}
