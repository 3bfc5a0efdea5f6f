package com.example.photosynthesis

/**
 * Status strings keyed by Long id, read from the db.
 */
internal suspend fun loadStatuses(db: SentDb): Map<Long, String> = db.allStatuses()
