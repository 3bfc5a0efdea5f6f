package com.example.photosynthesis

/**
 * Every item's status keyed by id, the same call as loadStatusMap.
 */
private suspend fun loadStatuses(db: SentDb): Map<Long, String> {
    return db.allStatuses()
}
