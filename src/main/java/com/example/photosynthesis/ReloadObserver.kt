package com.example.photosynthesis

import android.database.ContentObserver
import android.os.Handler

// Regroupe les changements successifs en un seul rechargement différé.
internal class ReloadObserver(
    private val handler: Handler,
    private val reloadLater: Runnable
) : ContentObserver(handler) {
    override fun onChange(selfChange: Boolean) {
        // Removing the pending run restarts the wait, so a burst of changes reloads once, 3 s
        // after the last.
        handler.removeCallbacks(reloadLater)
        handler.postDelayed(reloadLater, 3_000L)
    }
}
