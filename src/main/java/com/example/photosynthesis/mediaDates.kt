package com.example.photosynthesis

import android.content.Context

/** Describes the dates recorded for one item. */
private suspend fun mediaDates(context: Context, item: MediaItem): String =
    ReduceEngine.describeDates(context, item.baseUri)
