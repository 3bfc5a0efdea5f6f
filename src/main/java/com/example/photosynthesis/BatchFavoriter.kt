/*
 * Wraps a start function so callers pass URIs and an optional progress callback.
 */
package com.example.photosynthesis

import android.net.Uri

class BatchFavoriter(private val start: (List<Uri>, (String) -> Unit) -> Unit) {
    fun apply(uris: List<Uri>, report: (String) -> Unit = {}) = start(uris, report)
}
