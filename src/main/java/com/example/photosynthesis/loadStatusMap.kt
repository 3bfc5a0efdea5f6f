package com.example.photosynthesis

/** Every item's status, keyed by id. */
private suspend fun loadStatusMap(db: SentDb): Map<Long, String> = db.allStatuses()
