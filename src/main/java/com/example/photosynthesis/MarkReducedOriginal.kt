package com.example.photosynthesis

/**
 * Помечает ОРИГИНАЛ (его baseUri) как «сжатый», сохраняя оба значения из [best].
 */
internal fun markReducedOriginal(db: SentDb, reduced: MediaItem, best: Pair<String, String>) {
    // The row is keyed by the original's baseUri, not by the reduced copy.
    db.markReduced(reduced.baseUri.toString(), best.first, best.second)
}
