/*
 * Forwards the ids and new status unchanged to SentDb.setStatus, with no checks.
 */
package com.example.photosynthesis

internal suspend fun setStatusForIds(db: SentDb, ids: Collection<Long>, newStatus: String) {
    db.setStatus(ids, newStatus)
}
