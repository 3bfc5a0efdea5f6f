/*
 * Streams a JPEG from a content Uri as an OkHttp request body with a length declared up front.
 */
package com.example.photosynthesis

import android.content.ContentResolver
import android.net.Uri
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okio.BufferedSink
import okio.source

/** Corps JPEG de taille connue d'avance, lu en flux depuis le ContentResolver. */
internal class PutReducedBody(
    private val size: Long,
    private val resolver: ContentResolver,
    private val uri: Uri
) : RequestBody() {
    override fun contentType(): MediaType = "image/jpeg".toMediaType()
    /**
     * The size given must match the bytes the stream yields, since it becomes the declared body
     * length.
     */
    override fun contentLength(): Long = size
    override fun writeTo(sink: BufferedSink) {
        // Each call opens a fresh stream, closed by use; a null stream throws.
        resolver.openInputStream(uri)!!.use { sink.writeAll(it.source()) }
    }
}
