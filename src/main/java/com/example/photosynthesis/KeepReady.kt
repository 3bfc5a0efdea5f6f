/*
 * Marks the given ids SHARED in SentDb on the IO dispatcher, then clears the ready selection,
 * reports the count and bumps reloadTick.
 */
package com.example.photosynthesis

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun keepReady(context: Context, ids: List<Long>, db: SentDb, readySel: MutableState<Set<Long>>, message: MutableState<String?>, reloadTick: MutableIntState) {
        withContext(Dispatchers.IO) {
            db.setStatus(ids, "SHARED")
        }
        // Runs only after the write finishes, so the reload sees the new status.
        readySel.value = emptySet()
        message.value = context.getString(R.string.ready_kept_n, ids.size)
        reloadTick.intValue = reloadTick.intValue + 1
    }
