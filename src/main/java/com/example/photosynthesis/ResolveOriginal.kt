package com.example.photosynthesis

/** Looks up the link of a reduced item by its media id and type. Null if there is none. */
internal suspend fun resolveOriginal(db: SentDb, reduced: MediaItem): Triple<String, String, String>? =
    db.findReducedByMediaId(reduced.id, reduced.isVideo)
