package com.example.photosynthesis

import android.content.ContentResolver

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody

import okio.BufferedSink
import okio.source

/** Стриминговое тело: OkHttp читает поток во время записи — файл никогда целиком в памяти. */
internal class UploadRequestBody(
    private val photo: MediaItem,
    private val size: Long,
    private val resolver: ContentResolver
) :
    RequestBody() {
    override fun contentType() = photo.mime.toMediaType()
    override fun contentLength() = size
    override fun writeTo(sink: BufferedSink) {
        // Each call reopens the stream, so a repeated write starts from the beginning; size must
        // equal its byte count.
        resolver.openInputStream(photo.uri)!!.use { ins -> sink.writeAll(ins.source()) }
    }
}
