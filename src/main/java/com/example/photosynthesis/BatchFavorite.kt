/*
 * Builds a BatchFavoriter that splits URIs into chunks of FAV_CHUNK and launches MediaStore's
 * system favorite-confirmation request for one chunk at a time. The launcher callback advances the
 * shared state and starts the next chunk. Any non-OK result stops the run and reports how many
 * URIs were confirmed.
 */
package com.example.photosynthesis

import android.app.Activity
import android.provider.MediaStore
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext

/**
 * Example: 1000 URIs make chunks of 400, 400 and 200, so three confirmations.
 */
private const val FAV_CHUNK = 400

/**
 * Marque des médias en favoris via le flux natif [MediaStore.createFavoriteRequest]
 * (confirmation système), par paquets de [FAV_CHUNK], jusqu'à la fin ou l'annulation.
 */
@Composable
fun rememberBatchFavoriter(onResult: (resultCode: Int, done: Int) -> Unit): BatchFavoriter {
    val context = LocalContext.current
    val state = remember { FavState() }
    // Lets the launcher callback, which is registered once, call the latest onResult.
    val currentOnResult = rememberUpdatedState(onResult)
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            state.done += state.chunks[state.index].size
            state.index++
            if (state.index < state.chunks.size) {
                state.next()
            } else {
                currentOnResult.value(Activity.RESULT_OK, state.done)
            }
        } else {
            // Cancel ends the run; done counts only the chunks already confirmed.
            currentOnResult.value(Activity.RESULT_CANCELED, state.done)
        }
    }
    state.next = {
        state.report(
            if (state.chunks.size > 1) {
                // Formats the resource with the 1-based chunk number and the chunk count; a single
                // chunk reports an empty string.
                context.getString(R.string.gal_batch_confirm, state.index + 1, state.chunks.size)
            } else ""
        )
        val pi = MediaStore.createFavoriteRequest(
            context.contentResolver,
            state.chunks[state.index],
            true
        )
        launcher.launch(IntentSenderRequest.Builder(pi.intentSender).build())
    }
    return remember {
        BatchFavoriter { uris, report ->
            state.chunks = uris.chunked(FAV_CHUNK)
            state.index = 0
            state.done = 0
            state.report = report
            // Empty input reports success with zero and launches nothing.
            if (state.chunks.isEmpty()) currentOnResult.value(Activity.RESULT_OK, 0) else state.next()
        }
    }
}
