/*
 * Passes the ids and the status string m straight to db.setStatus.
 */
package com.example.photosynthesis

internal suspend fun applyStatus(db: SentDb, ids: List<Long>, m: String) {
    db.setStatus(ids, m)
}
