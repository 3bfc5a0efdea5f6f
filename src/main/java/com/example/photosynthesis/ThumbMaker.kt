package com.example.photosynthesis

import android.content.Context
import android.graphics.Bitmap
import android.util.Size

import java.io.ByteArrayOutputStream
import java.util.concurrent.CancellationException

/**
 * Generates small JPEG thumbnails for media items, with the long side
 * capped at [SIZE] pixels.
 */
object ThumbMaker {

    const val SIZE = 240

    /**
     * Encoded thumbnail bytes, or null if the provider can't produce one.
     */
    fun make(context: Context, item: MediaItem): ByteArray? = try {
        val src = context.contentResolver.loadThumbnail(item.baseUri, Size(SIZE, SIZE), null)
        val scaled = if (src.width > SIZE || src.height > SIZE) {
            // For example, 480x320 gives f = 0.5, so 240x160; maxOf(1, …) keeps very thin images
            // from reaching zero pixels.
            val f = SIZE.toFloat() / maxOf(src.width, src.height)
            Bitmap.createScaledBitmap(
                src, maxOf(1, (src.width * f).toInt()),
                maxOf(1, (src.height * f).toInt()), true)
        } else src
        ByteArrayOutputStream().also {
            scaled.compress(Bitmap.CompressFormat.JPEG, 80, it)
        }.toByteArray()
    } catch (e: CancellationException) {
        // Cancellation is rethrown so it propagates instead of becoming a null result like other
        // failures.
        throw e
    } catch (e: Exception) {
        null
    }
}
