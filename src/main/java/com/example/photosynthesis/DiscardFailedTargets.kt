/*
 * Discards items by their base URIs and returns the URIs ReduceEngine reports back.
 */
package com.example.photosynthesis

import android.content.Context
import android.net.Uri

fun discardFailedTargets(context: Context, targets: List<MediaItem>): List<Uri> {
    return ReduceEngine.discard(context, targets.map { it.baseUri })
}
