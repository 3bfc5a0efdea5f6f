/*
 * Marks the current pending remote ids NAS-only done, then SHARED, leaving the list unchanged.
 */
package com.example.photosynthesis

import androidx.compose.runtime.MutableState

suspend fun remoteLauncherMarkDone(
    db: SentDb,
    pendingRemoteIds: MutableState<List<Long>>,
) { db.markNasOnlyDone(pendingRemoteIds.value); db.setStatus(pendingRemoteIds.value, "SHARED") }
