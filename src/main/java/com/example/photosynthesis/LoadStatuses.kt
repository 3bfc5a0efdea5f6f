/*
 * Returns db.allStatuses() unchanged, a map from Long id to status string.
 */
package com.example.photosynthesis

internal suspend fun loadStatuses(db: SentDb) = db.allStatuses()
