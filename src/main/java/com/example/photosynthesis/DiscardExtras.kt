/*
 * Turns each extra media item into its baseUri and hands the list to ReduceEngine.discard.
 */
package com.example.photosynthesis

import android.content.Context

internal suspend fun discardExtras(context: Context, extras: List<MediaItem>) =
    ReduceEngine.discard(context, extras.map { it.baseUri })
