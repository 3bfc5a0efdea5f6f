/*
 * Discards duplicate items on the IO dispatcher, reports how many were removed, and on API 30 and
 * above passes any failed URIs to BatchDeleter.
 */
package com.example.photosynthesis

import android.content.Context
import android.os.Build
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun discardDuplicates(
    targets: List<MediaItem>,
    context: Context,
    deleter: BatchDeleter,
    dupMsg: MutableState<String>,
    dupBusy: MutableState<Boolean>
) {
    val failed = withContext(Dispatchers.IO) { discardFailedTargets(context, targets) }
    // Failed URIs are not counted as removed; for example, 5 targets with 2 failures reports 3.
    val done = targets.size - failed.size
    dupMsg.value = context.getString(R.string.ui_dup_removed, done) +
            if (failed.isNotEmpty()) context.getString(R.string.c_need_confirm, failed.size) else ""
    // Busy is cleared before the deleter starts, and the deleter's callback messages overwrite
    // this summary.
    dupBusy.value = false
    if (failed.isNotEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        deleter.delete(failed) { msg -> dupMsg.value = msg }
    }
}
