package com.example.photosynthesis

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri

/**
 * Deletes the received items from the device.
 * Items whose deletion fails are reported in the result.
 * For every item, deleted or not, the reduced link and the "sent" marker are cleared.
 */
@SuppressLint("UseKtx")
internal suspend fun SyncEngine.removeReceived(
    context: Context,
    received: List<MediaItem>,
): SyncEngine.ResetResult {
    val db = SentDb(context)
    var deleted = 0
    val failed = mutableListOf<Uri>()
    for (r in received) {
        try {
            // Any call that does not throw counts as deleted; a throwing call records the URI and
            // the loop goes on.
            context.contentResolver.delete(r.baseUri, null, null); deleted++
        } catch (e: Exception) { failed.add(r.baseUri) }
        db.deleteReduced(r.baseUri.toString())      // drop the link even if the delete failed
        // Cleared by media id, while the link above is keyed by URI string.
        db.unmarkSent(r.id)
    }
    return SyncEngine.ResetResult(deleted, failed)
}
