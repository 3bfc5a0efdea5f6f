package com.example.photosynthesis

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * "Delete everywhere": the selected files are queued for trashing, the
 * trash queue is woken and the user is told when it will run.
 */
internal suspend fun deleteEverywhere(
    context: Context, files: List<Pair<String, String>>,
    db: SentDb, reviewSel: MutableState<Set<String>>,
    message: MutableState<String>, reloadTick: MutableIntState,
) {
    // Files are queued before the wake, so the woken queue sees them.
    withContext(Dispatchers.IO) { db.queueTrash(files) }
    // The returned text says when trashing will run and goes into the message.
    val whenText = wakeText(context)
    reviewSel.value = emptySet()
    message.value = context.getString(R.string.gal_deleted_everywhere_n, files.size, whenText)
    // Bumping the tick makes observers reload the gallery.
    reloadTick.intValue++
}
