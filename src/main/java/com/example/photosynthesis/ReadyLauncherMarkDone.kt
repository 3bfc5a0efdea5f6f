/*
 * Marks each pending ready id NAS-only done, then SHARED, without clearing the list.
 */
package com.example.photosynthesis

import androidx.compose.runtime.MutableState

suspend fun readyLauncherMarkDone(
    db: SentDb,
    pendingReadyIds: MutableState<List<Long>>,
) { db.markNasOnlyDone(pendingReadyIds.value); db.setStatus(pendingReadyIds.value, "SHARED") }
