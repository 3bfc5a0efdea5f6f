package com.example.photosynthesis

import android.content.Context
import android.net.Uri

/** Discards the reduced copies of the given items and marks the items SHARED. */
suspend fun removeTrashedHere(
    reducedOnes: List<MediaItem>,
    db: SentDb,
    context: Context,
) { for (r in reducedOnes) {
                    // Items with no reduced record are skipped here but still marked SHARED below.
                    db.findReducedByMediaId(r.id, r.isVideo)?.let { (reducedUri, _) ->
                        ReduceEngine.discard(context, listOf(Uri.parse(reducedUri)))
                    }
                }
                db.setStatus(reducedOnes.map { it.id }, "SHARED") }
