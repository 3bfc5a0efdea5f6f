/*
 * Wraps a start function so callers delete URIs with an optional progress callback.
 */
package com.example.photosynthesis

import android.net.Uri

class BatchDeleter(private val start: (List<Uri>, (String) -> Unit) -> Unit) {
    fun delete(uris: List<Uri>, report: (String) -> Unit = {}) = start(uris, report)
}
