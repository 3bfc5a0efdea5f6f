/*
 * Applies the result of the remote deletion request to shared Compose state. Only RESULT_OK
 * touches the database. Every outcome sets message, empties pendingRemoteIds and increments
 * reloadTick.
 */
package com.example.photosynthesis

import android.app.Activity
import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** RESULT_OK: mark the pending items done and SHARED. If cancelled, nothing is
 *  persisted; only the cancellation is reported. */
suspend fun remoteLauncherResult(
    resultCode: Int,
    context: Context,
    db: SentDb,
    pendingRemoteIds: MutableState<List<Long>>,
    message: MutableState<String>,
    reloadTick: MutableIntState,
) { if (resultCode == Activity.RESULT_OK) {
                        // Runs on Dispatchers.IO before pendingRemoteIds is emptied, so both
                        // writes see the same ids.
                        withContext(Dispatchers.IO) { db.markNasOnlyDone(pendingRemoteIds.value); db.setStatus(pendingRemoteIds.value, "SHARED") }
                        message.value = context.getString(R.string.gal_removed_other_device)
                        // The ids are cleared only after the writes.
                        pendingRemoteIds.value = emptyList(); reloadTick.intValue++
                    } else { message.value = context.getString(R.string.gal_del_cancelled_remote); pendingRemoteIds.value = emptyList(); reloadTick.intValue++ }
                }
