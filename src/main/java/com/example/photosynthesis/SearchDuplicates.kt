/*
 * Searches for duplicate reduced items on the IO dispatcher, then publishes a message, the found
 * list and the busy flag into Compose state.
 */
package com.example.photosynthesis

import android.content.Context
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun searchDuplicates(
    context: Context,
    dupMsg: MutableState<String>,
    dupBusy: MutableState<Boolean>,
    dupFound: MutableState<List<MediaItem>?>
) {
    val found = try {
        withContext(Dispatchers.IO) {
            findDuplicateReducedItems(context)
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        dupMsg.value = context.getString(R.string.ui_search_failed, e.message.toString())
        dupBusy.value = false
        return
    }
    dupMsg.value = if (found.isEmpty()) {
        context.getString(R.string.ui_no_dups)
    } else {
        context.getString(R.string.ui_dups_found, found.size)
    }
    // An empty result becomes null, so dupFound holds a list only when it has items.
    dupFound.value = found.ifEmpty { null }
    dupBusy.value = false
}
