/*
 * Turns the outcome of the ready-items deletion request into database writes and shared Compose
 * state. Only RESULT_OK writes to the database. Both branches set a message, empty pendingReadyIds
 * and increment reloadTick.
 */
package com.example.photosynthesis

import android.app.Activity
import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * RESULT_OK: local originals deleted — mark the pending items done and SHARED.
 * Anything else: report the cancellation or partial deletion without changing their status.
 */
suspend fun readyLauncherResult(
    resultCode: Int,
    context: Context,
    deletedUris: List<Uri>,
    db: SentDb,
    pendingReadyIds: MutableState<List<Long>>,
    message: MutableState<String>,
    reloadTick: MutableIntState,
) { if (resultCode == Activity.RESULT_OK) {
                        // Runs on Dispatchers.IO while pendingReadyIds still holds the ids,
                        // because they are emptied only afterwards. Clearing them first would
                        // write an empty list.
                        withContext(Dispatchers.IO) { db.markNasOnlyDone(pendingReadyIds.value); db.setStatus(pendingReadyIds.value, "SHARED") }
                        message.value = context.getString(R.string.gal_removed_orig_on_nas)
                        pendingReadyIds.value = emptyList(); reloadTick.intValue++
                    } else {
                        // For example, three deleted URIs pick gal_del_interrupted_ready_n with 3,
                        // and an empty list picks the plain cancelled message.
                        message.value = if (deletedUris.isEmpty()) context.getString(R.string.gal_del_cancelled_ready) else context.getString(R.string.gal_del_interrupted_ready_n, deletedUris.size)
                        pendingReadyIds.value = emptyList(); reloadTick.intValue++
                    } }
