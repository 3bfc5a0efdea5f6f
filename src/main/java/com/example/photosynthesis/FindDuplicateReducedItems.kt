/*
 * Delegates the duplicate lookup to ReduceEngine; searchDuplicates runs it on Dispatchers.IO.
 */
package com.example.photosynthesis

import android.content.Context

fun findDuplicateReducedItems(context: Context): List<MediaItem> {
    return ReduceEngine.findDuplicateReduced(context)
}
