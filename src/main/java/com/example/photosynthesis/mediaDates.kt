package com.example.photosynthesis

import android.content.Context

/** Describes the dates recorded for one item. */
internal suspend fun mediaDates(context: Context, item: MediaItem): String =
    ReduceEngine.describeDates(context, item.baseUri)
