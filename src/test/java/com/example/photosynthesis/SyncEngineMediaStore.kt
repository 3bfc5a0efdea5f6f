package com.example.photosynthesis

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.res.AssetFileDescriptor
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File
import java.nio.file.Files

/**
 * MediaStore stand-in for the tests: the "media" authority with its image and video collections
 * (any volume) in an SQLite table each, the files in a temporary folder, and a JPEG thumbnail
 * served for any "image/ *" request with a size, as the system's media provider does.
 */
class SyncEngineMediaStore : ContentProvider() {
    private lateinit var db: SQLiteDatabase
    private lateinit var dir: File

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        for (t in listOf("images", "video")) db.execSQL(
            "CREATE TABLE $t (_id INTEGER PRIMARY KEY AUTOINCREMENT, _display_name TEXT, mime_type TEXT, " +
                "relative_path TEXT, date_added INTEGER, datetaken INTEGER, _size INTEGER, date_modified INTEGER, " +
                "is_pending INTEGER DEFAULT 0, _data TEXT)")
        dir = Files.createTempDirectory("media").toFile()
        return true
    }

    private fun table(uri: Uri) = if ("video" in uri.pathSegments) "video" else "images"
    private fun id(uri: Uri) = uri.lastPathSegment?.toLongOrNull()
    private fun where(uri: Uri, sel: String?): String? =
        id(uri)?.let { "_id = $it" + (if (sel.isNullOrBlank()) "" else " AND ($sel)") } ?: sel

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor =
        db.query(table(uri), projection, where(uri, selection), args, null, null, sort)

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val v = ContentValues(values ?: ContentValues())
        val t = table(uri)
        val file = File(dir, "$t-${System.nanoTime()}-" + (v.getAsString("_display_name") ?: "x"))
        file.createNewFile()
        v.put("_data", file.path)
        if (!v.containsKey("date_added")) v.put("date_added", System.currentTimeMillis() / 1000)
        val base = Uri.parse("content://media/" + uri.pathSegments[0] + "/" + t + "/media")
        return ContentUris.withAppendedId(base, db.insert(t, null, v))
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int =
        db.update(table(uri), values, where(uri, selection), args)

    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int =
        db.delete(table(uri), where(uri, selection), args)

    override fun getType(uri: Uri): String? =
        query(uri, arrayOf("mime_type"), null, null, null).use { if (it.moveToFirst()) it.getString(0) else null }

    private fun fileOf(uri: Uri): File =
        query(uri, arrayOf("_data"), null, null, null).use { if (it.moveToFirst()) File(it.getString(0)) else null }
            ?: throw java.io.FileNotFoundException(uri.toString())

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val f = fileOf(uri)
        val pfd = ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode))
        // The size column follows what is written, as the media scanner does.
        if (mode.contains('w')) db.execSQL("UPDATE ${table(uri)} SET _size = 0 WHERE _id = ${id(uri)}")
        return pfd
    }

    override fun openTypedAssetFile(uri: Uri, mimeTypeFilter: String, opts: Bundle?): AssetFileDescriptor? {
        if (opts?.containsKey(android.content.ContentResolver.EXTRA_SIZE) != true) return super.openTypedAssetFile(uri, mimeTypeFilter, opts)
        val thumb = File(dir, "thumb-${id(uri)}.jpg")
        thumb.outputStream().use { jpeg(64, 48, it) }
        return AssetFileDescriptor(ParcelFileDescriptor.open(thumb, ParcelFileDescriptor.MODE_READ_ONLY), 0, thumb.length())
    }

    companion object {
        fun jpeg(w: Int, h: Int, out: java.io.OutputStream) {
            val b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            b.eraseColor(Color.rgb(40, 120, 200))
            b.compress(Bitmap.CompressFormat.JPEG, 90, out)
        }

        /** Byte size of a media file's row. */
        fun size(context: android.content.Context, id: Long, video: Boolean): Int =
            context.contentResolver.query(ContentUris.withAppendedId(
                if (video) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id),
                arrayOf("_size"), null, null, null)!!.use { it.moveToFirst(); it.getInt(0) }

        /** Adds a media file with [bytes] under [folder]; returns its id. */
        fun add(context: android.content.Context, folder: String, name: String, bytes: ByteArray, video: Boolean, addedSec: Long): Long {
            val col = if (video) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            val uri = context.contentResolver.insert(col, ContentValues().apply {
                put("_display_name", name); put("relative_path", folder)
                put("mime_type", if (video) "video/mp4" else "image/jpeg")
                put("date_added", addedSec); put("date_modified", addedSec); put("datetaken", addedSec * 1000 - 3_600_000)
                put("_size", bytes.size)
            })!!
            context.contentResolver.openOutputStream(uri)!!.use { it.write(bytes) }
            context.contentResolver.update(uri, ContentValues().apply { put("_size", bytes.size) }, null, null)
            return ContentUris.parseId(uri)
        }
    }
}
