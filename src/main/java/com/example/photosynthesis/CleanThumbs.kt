/*
 * Runs thumbnail cleanup and reports its progress and outcome through Compose state.
 */
package com.example.photosynthesis

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun cleanThumbs(
    context: Context,
    thumbMsg: MutableState<String>,
    thumbBusy: MutableState<Boolean>
) {
    // Callback text shows progress as it runs; the returned message then replaces it.
    thumbMsg.value = SyncEngine.cleanThumbsNow(context) { thumbMsg.value = it }
    thumbBusy.value = false
}
