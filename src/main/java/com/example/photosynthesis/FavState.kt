/*
 * Mutable holder of URI chunks, two counters and report/next callbacks, which default to no-ops.
 */
package com.example.photosynthesis

import android.net.Uri

internal class FavState {
    var index = 0
    var done = 0
    var chunks = emptyList<List<Uri>>()
    var report: (String) -> Unit = {}
    var next: () -> Unit = {}
}
