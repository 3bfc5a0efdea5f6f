/*
 * Runs foundFromOthers on the IO dispatcher, clears the busy flag, then either shows the
 * nothing-found message or publishes the results list.
 */
package com.example.photosynthesis

import android.content.Context
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun favApplySearch(
    context: Context,
    favApplyBusy: MutableState<Boolean>,
    favMsg: MutableState<String>,
    favApply: MutableState<List<MediaItem>>,
) {
    // A failed search is treated the same as finding nothing.
    val results = try {
        withContext(Dispatchers.IO) { foundFromOthers(context) }
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation still propagates instead of being swallowed as an
        // empty result.
        throw e
    } catch (e: Exception) { emptyList<MediaItem>() }
    favApplyBusy.value = false
    if (results.isEmpty()) {
        favMsg.value = context.getString(R.string.ui_fav_nothing)
    } else {
        favApply.value = results
    }
}
