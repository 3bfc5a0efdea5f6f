/*
 * Sets every given row id to the status LOCAL_ONLY via SentDb.setStatus.
 */
package com.example.photosynthesis

internal suspend fun setLocalOnly(db: SentDb, others: List<Long>) {
    db.setStatus(others, "LOCAL_ONLY")
}
