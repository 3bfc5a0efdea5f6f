/*
 * Tags all targets NAS_REDUCE or NAS_DELETE according to keepReduced, then reloads statuses.
 */
package com.example.photosynthesis

import androidx.compose.runtime.MutableState

suspend fun runNasOnly(
    db: SentDb,
    targets: List<MediaItem>,
    keepReduced: Boolean,
    statuses: MutableState<Map<Long, String>>,
) { db.setStatus(targets.filter { keepReduced }.map { it.id }, "NAS_REDUCE")
                        // Each filter ignores its item, so one of the two setStatus calls always
                        // gets an empty list.
                        db.setStatus(targets.filter { !keepReduced }.map { it.id }, "NAS_DELETE")
                        statuses.value = db.allStatuses() }
