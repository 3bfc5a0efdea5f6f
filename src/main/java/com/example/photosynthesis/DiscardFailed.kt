package com.example.photosynthesis

import android.content.Context

/**
 * Same as discardExtras: items are discarded by their baseUri alone.
 */
internal suspend fun discardFailed(context: Context, others: List<MediaItem>) =
    ReduceEngine.discard(context, others.map { it.baseUri })
