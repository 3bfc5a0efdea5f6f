package com.example.photosynthesis

import android.net.Uri

/** Uma mídia do celular.
 *
 *  [uri] e [baseUri]: o EXIF é lido tentando uma e depois a outra; o vídeo é
 *  lido pela [baseUri]. */
class MediaItem(
    val id: Long,
    val name: String,
    val mime: String,
    val folder: String,
    val uri: Uri,
    val baseUri: Uri,
    val isVideo: Boolean,
    /** Hora de adição em segundos. */
    val dateAdded: Long,
    /** Data de captura (ms). */
    val dateTaken: Long,
    val size: Long = 0,
)
