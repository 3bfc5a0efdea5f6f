package com.example.photosynthesis

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.util.LruCache
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import okhttp3.OkHttpClient
import okhttp3.Request

/** Small (240px) thumbnails for NAS photos: kept in memory, cached as local
 *  files, and built from the original when needed. */
object NasThumbs {

    private const val SIZE = 240

    /** In-memory cache sized to a sixteenth of the heap, counted in KB. */
    private val memory = object : LruCache<String, Bitmap>(
        ((Runtime.getRuntime().maxMemory() / 1024) / 16).toInt()
    ) {
        // Counted in KB to match the max size. A bitmap under 1 KB counts as 0.
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount / 1024
    }

    /** At most 2 concurrent downloads. */
    private val limiter = Semaphore(2)

    /** Own client with its own connect and read timeouts. */
    private val client: OkHttpClient = Http.client.newBuilder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .build()

    private fun sha1(s: String): String =
        MessageDigest.getInstance("SHA-1").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    /** Returns the thumbnail from memory, the local file cache or a fresh download. */
    suspend fun load(context: Context, parts: List<String>): Bitmap? {
        val key = parts.joinToString("/")
        // A memory hit returns without switching to the IO dispatcher.
        memory.get(key)?.let { return it }
        return withContext(Dispatchers.IO) {
            // The cache file is named by the SHA-1 hex of the key, so the characters in the path
            // never reach the file system.
            val cache = File(context.cacheDir, "thumbcache")
                .apply { mkdirs() }
                .resolve(sha1(key) + ".jpg")

            if (cache.exists()) {
                BitmapFactory.decodeFile(cache.absolutePath)?.let {
                    memory.put(key, it)
                    return@withContext it
                }
                // An undecodable cache file is removed so this call rebuilds it from the original.
                cache.delete()
            }

            // The permit covers both download and upload, so at most two of these run at once.
            limiter.withPermit {
                // Another caller may have written the file while this one waited.
                cache.takeIf { it.exists() }?.let { f ->
                    return@withPermit BitmapFactory.decodeFile(f.absolutePath)?.also {
                        memory.put(key, it)
                    }
                }
                try {
                    // The ready-made thumbnail on the NAS first; else built from the original.
                    downloadThumb(context, thumbParts(parts), cache) ?: run {
                        val r = download(context, parts, cache)
                        // Hand the freshly built thumbnail over to the NAS as well.
                        if (r != null) healThumb(context, parts, cache)
                        // Returned even when the upload fails, because healThumb never throws anything
                        // except cancellation.
                        r
                    }
                } catch (e: Exception) { if (e is CancellationException) throw e; null }
            }?.also { memory.put(key, it) }
        }
    }

    /** Uploads the local thumbnail [file] to the NAS and records it as done.
     *  Failures other than cancellation are ignored. */
    private suspend fun healThumb(ctx: Context, parts: List<String>, file: File) {
        try {
            val inTrash = parts.firstOrNull() == "_Trash"
            val srcParts = parts.drop(if (inTrash) 1 else 0)
            // Example: ["_Trash", "a", "b", "x.jpg"] gives "a/b". The trash marker and the file
            // name are not part of it.
            val leaf = srcParts.dropLast(1).joinToString("/")
            var name = parts.last()
            // Example: "12345678_x.jpg" becomes "x.jpg".
            if (inTrash) name = name.replace(Regex("^\\d{8}_"), "")
            val bytes = file.readBytes()
            if (TrashEngine.putThumb(ctx, leaf, name, bytes)) {
                SentDb(ctx).markThumbDone(leaf, name)
            }
        } catch (e: Exception) {
            // Cancellation must propagate. Upload failures are dropped so the already built
            // thumbnail is still returned.
            if (e is CancellationException) throw e
        }
    }

    /** NAS path of the thumbnail for a source or trash photo. */
    private fun thumbParts(parts: List<String>): List<String> {
        val inTrash = parts.firstOrNull() == "_Trash"
        val srcParts = parts.drop(if (inTrash) 1 else 0)
        val leaf = srcParts.dropLast(1).joinToString("/")
        // Trash names carry an 8-digit date prefix that the thumbnail name does not.
        var name = parts.last()
        if (inTrash) name = name.replace(Regex("^\\d{8}_"), "")
        return listOf("_thumbnails", leaf, TrashEngine.thumbName(name))
    }

    /** Downloads a ready-made thumbnail and stores its bytes in [target]
     *  when they decode; null on failure. */
    private fun downloadThumb(ctx: Context, parts: List<String>, target: File): Bitmap? = try {
        val s = AppSettings(ctx)
        val req = Request.Builder().url(TrashEngine.url(s, *parts.toTypedArray()))
            .header("Authorization", TrashEngine.auth(s)).header("Accept-Encoding", "identity")
            .get().build()
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) null
            else resp.body?.bytes()?.let { b ->
                BitmapFactory.decodeByteArray(b, 0, b.size)
                    ?.also { File(ctx.cacheDir, "thumb_${System.nanoTime()}.tmp").apply { writeBytes(b) }.renameTo(target) }
            }
        }
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        null
    }

    private fun download(ctx: Context, parts: List<String>, target: File): Bitmap? {
        val s = AppSettings(ctx)
        val req = Request.Builder()
            .url(TrashEngine.url(s, *parts.toTypedArray()))
            .header("Authorization", TrashEngine.auth(s))
            .header("Accept-Encoding", "identity")
            .get().build()

        // The nanoTime suffix gives each call its own temporary file, so the two permitted
        // parallel downloads never write to the same one.
        val tmp = File(ctx.cacheDir, "thumb_${System.nanoTime()}.tmp")
        try {
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful || resp.body == null) return null
                resp.body!!.byteStream().use { input ->
                    FileOutputStream(tmp).use { input.copyTo(it) }
                }

                // Pass 1: Only read the dimensions -> sample size.
                val oi = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeFile(tmp.absolutePath, oi)
                // Data that is not a readable image leaves the bounds at zero or below.
                if (oi.outWidth <= 0 || oi.outHeight <= 0) return null

                var sample = 1
                val longest = maxOf(oi.outWidth, oi.outHeight)
                // Halves until one more halving would drop the longest side below SIZE, so the
                // decoded image stays at least 240px long. Example: 4000px gives 2000, 1000, 500
                // and 250, so sample is 16 and the decoded side is 250px.
                while (longest / (sample * 2) >= SIZE) sample *= 2

                // Pass 2: The actually subsampled decoding.
                val opt = BitmapFactory.Options().apply { inSampleSize = sample }
                var bmp = BitmapFactory.decodeFile(tmp.absolutePath, opt) ?: return null

                // EXIF rotation
                var deg = 0f
                try {
                    when (ExifInterface(tmp.absolutePath).getAttributeInt(
                        ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL)) {
                        ExifInterface.ORIENTATION_ROTATE_90 -> deg = 90f
                        ExifInterface.ORIENTATION_ROTATE_180 -> deg = 180f
                        ExifInterface.ORIENTATION_ROTATE_270 -> deg = 270f
                    }
                } catch (_: Exception) {}
                if (deg != 0f) {
                    val m = Matrix().apply { postRotate(deg) }
                    // Only the three rotations are applied. Mirrored orientations keep the decoded
                    // bitmap as it is.
                    bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, m, true)
                }

                // Store the subsampled, rotated bitmap as JPEG in the temporary file, then move it
                // into place whole, so no reader sees a partly written cache file.
                FileOutputStream(tmp).use { out ->
                    bmp.compress(Bitmap.CompressFormat.JPEG, 80, out)
                }
                tmp.renameTo(target)
                return bmp
            }
        } catch (e: Exception) {
            // Cancellation is rethrown so the calling coroutine still stops. Any other error only
            // yields null.
            if (e is CancellationException) throw e
            return null
        } finally {
            // Runs on every exit, including the early returns, so no temporary file is left
            // behind.
            tmp.delete()
        }
    }
}
