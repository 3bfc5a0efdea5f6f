/*
 * Copies the queued trash pairs from SentDb into a new HashSet for lookups.
 */
package com.example.photosynthesis

internal suspend fun queuedKeys(db: SentDb): HashSet<Pair<String, String>> =
    db.queuedTrash().toHashSet()
