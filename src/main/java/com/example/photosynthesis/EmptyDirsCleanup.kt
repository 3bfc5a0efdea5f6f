/*
 * Deletes the given empty directories through TrashEngine, reports the deleted count plus up to
 * three refusals in message, and moves nasPath out of any removed folder.
 */
package com.example.photosynthesis

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

internal suspend fun emptyDirsCleanup(context: Context, dirs: List<String>, message: MutableState<String?>, nasPath: MutableState<String>, busy: MutableState<Boolean>, reloadTick: MutableIntState) {
        try {
            val r = TrashEngine.deleteEmptyDirs(context, dirs)
            message.value =
                context.getString(R.string.gal_empty_del_done, r.deleted) +
                    if (r.refused.isEmpty()) "" else context.getString(R.string.gal_failures, r.refused.take(3).joinToString("; "))
            // the open folder may lie inside a deleted dir; move up to the parent of the first one
            if (nasPath.value.isNotEmpty() && dirs.any { nasPath.value == it || nasPath.value.startsWith("$it/") })
                // Example: with dirs a/b and a/c and nasPath a/b/x, nasPath becomes a; a first dir
                // without a slash gives an empty path.
                nasPath.value = dirs.first().substringBeforeLast('/', "")
        } catch (e: CancellationException) { throw e } catch (e: Exception) { message.value = context.getString(R.string.gal_nas_read_error, e.message.toString()) }
        // Runs after success or a caught error, so busy clears and reloadTick bumps either way; a
        // rethrown CancellationException skips both.
        busy.value = false
        reloadTick.intValue = reloadTick.intValue + 1
    }
