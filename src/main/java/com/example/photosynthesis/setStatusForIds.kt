package com.example.photosynthesis

internal suspend fun setStatusForIds(db: SentDb, ids: Collection<Long>, newStatus: String) {
    // Accepts any Collection; toList gives the List that setStatus takes.
    db.setStatus(ids.toList(), newStatus)
}
