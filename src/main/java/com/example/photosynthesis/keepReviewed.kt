package com.example.photosynthesis

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * "Keep all" on a review group: the files are recorded as kept and fade
 * out of Review.
 */
internal suspend fun keepReviewed(
    files: List<Pair<String, String>>,
    context: Context, db: SentDb,
    reviewKept: MutableState<Set<String>>,
    reviewSel: MutableState<Set<String>>, message: MutableState<String>,
) {
    // The database write runs off the main thread. If it throws, the UI state below stays
    // unchanged.
    withContext(Dispatchers.IO) {
        // Record each pair as kept; no member is trashed.
        db.markReviewKept(files)
    }
    // Keys are "first/second", e.g. ("DCIM", "a.jpg") gives "DCIM/a.jpg"; new keys are added to
    // the existing set.
    reviewKept.value = reviewKept.value + files.map { "${it.first}/${it.second}" }
    reviewSel.value = emptySet()
    message.value = context.getString(R.string.review_kept_n, files.size)
}
