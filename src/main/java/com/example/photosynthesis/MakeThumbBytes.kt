/*
 * Delegates thumbnail byte creation for a media item to ThumbMaker.make, passing through its
 * nullable result.
 */
package com.example.photosynthesis

import android.content.Context

internal suspend fun makeThumbBytes(context: Context, item: MediaItem): ByteArray? =
    ThumbMaker.make(context, item)
