/*
 * Returns SyncEngine's pending thumbnail stats as an Int and Long pair.
 */
package com.example.photosynthesis

import android.content.Context

fun loadPendingStats(context: Context): Pair<Int, Long> {
    return SyncEngine.pendingThumbStats(context)
}
