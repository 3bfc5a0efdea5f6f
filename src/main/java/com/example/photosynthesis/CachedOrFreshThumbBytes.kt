package com.example.photosynthesis

import android.content.Context
import java.io.File

/** Cached bytes first, otherwise a freshly made thumbnail (may be null). */
fun cachedOrFreshThumbBytes(cached: File?, context: Context, source: MediaItem): ByteArray? {
    // A non-null cached file must exist, since readBytes throws otherwise.
    val fromCache = cached?.readBytes()
    if (fromCache != null) return fromCache
    return ThumbMaker.make(context, source)
}
