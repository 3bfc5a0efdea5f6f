/*
 * Turns each surplus media item into its baseUri and hands the list to ReduceEngine.discard.
 */
package com.example.photosynthesis

import android.content.Context

internal suspend fun discardSurplus(context: Context, surplus: List<MediaItem>) =
    ReduceEngine.discard(context, surplus.map { it.baseUri })
