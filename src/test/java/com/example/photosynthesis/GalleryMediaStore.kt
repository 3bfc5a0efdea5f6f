package com.example.photosynthesis

import android.Manifest
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.ByteArrayOutputStream
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The phone's MediaStore for the tests: one table per collection, the columns the app reads, and
 * the files behind the rows. [install] registers it and grants the media permissions.
 */
class GalleryMediaStore : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        for (t in listOf("images", "video")) db.execSQL(
            "CREATE TABLE $t (_id INTEGER PRIMARY KEY AUTOINCREMENT, _display_name TEXT, mime_type TEXT, " +
                "relative_path TEXT, date_added INTEGER, datetaken INTEGER, _size INTEGER, date_modified INTEGER, " +
                "_data TEXT, is_favorite INTEGER DEFAULT 0, is_pending INTEGER DEFAULT 0, orientation INTEGER DEFAULT 0, " +
                "width INTEGER DEFAULT 0, height INTEGER DEFAULT 0, duration INTEGER DEFAULT 0, bucket_display_name TEXT)"
        )
        return true
    }

    private fun table(uri: Uri) = if ("video" in uri.pathSegments) "video" else "images"
    private fun where(uri: Uri, selection: String?): String? {
        val id = uri.lastPathSegment?.toLongOrNull()
        return listOfNotNull(selection?.let { "($it)" }, id?.let { "_id = $it" }).joinToString(" AND ").ifEmpty { null }
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
        db.query(table(uri), projection, where(uri, selection), args, null, null, sort)

    override fun insert(uri: Uri, values: ContentValues?): Uri =
        ContentUris.withAppendedId(uri, db.insert(table(uri), null, values))

    override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int =
        db.delete(table(uri), where(uri, selection), args)

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int =
        db.update(table(uri), values, where(uri, selection), args)

    override fun getType(uri: Uri): String? = null

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val path = query(uri, arrayOf("_data"), null, null, null).use { it.moveToFirst(); it.getString(0) }
        return ParcelFileDescriptor.open(File(path), ParcelFileDescriptor.MODE_READ_ONLY)
    }

    companion object {
        fun install() {
            Robolectric.setupContentProvider(GalleryMediaStore::class.java, MediaStore.AUTHORITY)
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.READ_EXTERNAL_STORAGE,
            )
        }

        /** A small JPEG picture. */
        fun jpeg(): ByteArray = ByteArrayOutputStream().also {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(40, 160, 90)) }
                .compress(Bitmap.CompressFormat.JPEG, 90, it)
        }.toByteArray()

        /** Adds a photo [name] in [folder] (a relative path such as "DCIM/Camera/"); returns its uri. */
        fun addPhoto(context: Context, folder: String, name: String): Uri {
            val bytes = jpeg()
            val file = File(context.cacheDir, "media/$folder$name").apply { parentFile!!.mkdirs(); writeBytes(bytes) }
            val now = System.currentTimeMillis()
            return context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
                put("_display_name", name); put("mime_type", "image/jpeg"); put("relative_path", folder)
                put("date_added", now / 1000); put("datetaken", now); put("_size", bytes.size.toLong())
                put("date_modified", now / 1000); put("_data", file.absolutePath)
            })!!
        }
    }
}
