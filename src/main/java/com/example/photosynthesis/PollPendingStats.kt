/*
 * Keeps a Compose state refreshed with pending thumbnail stats for as long as its coroutine lives.
 */
package com.example.photosynthesis

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Polls every 3s until the coroutine is cancelled. */
internal suspend fun pollPendingStats(pend: MutableState<Pair<Int, Long>>, context: Context) {
    // The loop never exits on its own; cancellation thrown at withContext or delay ends it.
    while (true) {
        pend.value = withContext(Dispatchers.IO) { loadPendingStats(context) }
        delay(3_000)
    }
}
