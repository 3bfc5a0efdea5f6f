package com.example.photosynthesis

import android.net.Uri

/**
 * État mutable d'une tâche batch par paquets.
 */
internal class BatchState {
    /**
     * Each inner list is one request, and index points at the chunk in flight.
     */
    var chunks: List<List<Uri>> = emptyList()
    var index: Int = 0
    val deleted = ArrayList<Uri>()
    var report: (String) -> Unit = {}
    var next: () -> Unit = {}
}
