/*
 * Deletes media URIs for a Compose screen, directly through the content resolver when
 * DeletePermission allows, else through MediaStore confirmation requests sent one chunk at a time.
 * A remembered state shares the chunks, current index, deleted URIs and progress callback among
 * the returned deleter, the next-chunk function and the result callback, which reports deleted
 * URIs to onResult with OK or CANCELED.
 */
package com.example.photosynthesis

import android.app.Activity
import android.net.Uri
import android.provider.MediaStore
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Maximum URIs per confirmation request; 1000 URIs become chunks of 400, 400 and 200.
 */
private const val CHUNK = 400

@Composable
fun rememberBatchDeleter(onResult: (Int, List<Uri>) -> Unit): BatchDeleter {
    val context = LocalContext.current
    val state = remember { BatchState() }
    val currentOnResult = rememberUpdatedState(onResult)

    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // An approved chunk counts as deleted before the index moves on.
            state.deleted.addAll(state.chunks[state.index])
            state.index++
            if (state.index < state.chunks.size) state.next()
            else currentOnResult.value(Activity.RESULT_OK, state.deleted.toList())
        } else {
            // Cancelling reports only URIs already deleted; remaining chunks are left untouched.
            currentOnResult.value(Activity.RESULT_CANCELED, state.deleted.toList())
        }
    }

    // Reads the current index, so chunks and index must be set before calling it.
    state.next = remember(state, context, launcher) {
        {
            val report = state.report
            // A suffix built from index + 1 and the chunk count, such as 2 and 3, is shown only
            // when there are several chunks.
            val suffix = if (state.chunks.size > 1) {
                context.getString(R.string.gal_batch_confirm, state.index + 1, state.chunks.size)
            } else ""
            report(suffix)
            val pi = MediaStore.createDeleteRequest(context.contentResolver, state.chunks[state.index])
            launcher.launch(IntentSenderRequest.Builder(pi.intentSender).build())
        }
    }

    return remember {
        BatchDeleter { uris, report ->
            state.chunks = uris.chunked(CHUNK)
            state.index = 0
            state.deleted.clear()
            state.report = report
            if (uris.isNotEmpty() && DeletePermission.effective(context)) {
                // 直接删，绕过系统确认对话框。
                report(context.getString(R.string.dp_deleting))
                CoroutineScope(Dispatchers.Main).launch {
                    val failed = withContext(Dispatchers.IO) {
                        uris.filter { uri ->
                            val ok = try {
                                // A thrown exception counts as a failure, so the URI is retried
                                // through confirmation.
                                context.contentResolver.delete(uri, null, null) >= 0
                            } catch (_: Exception) {
                                false
                            }
                            !ok
                        }
                    }
                    val failedSet = failed.toHashSet()
                    state.deleted.addAll(uris.filterNot { it in failedSet })
                    if (failed.isEmpty()) {
                        currentOnResult.value(Activity.RESULT_OK, state.deleted.toList())
                    } else {
                        // 残留 → 退到系统确认删这些，不再动已删的
                        state.chunks = failed.chunked(CHUNK)
                        state.index = 0
                        state.next()
                    }
                }
            } else if (state.chunks.isEmpty()) {
                // An empty list finishes at once with OK, launching no request.
                currentOnResult.value(Activity.RESULT_OK, emptyList())
            } else {
                state.next()
            }
        }
    }
}
