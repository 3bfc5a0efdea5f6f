/*
 * Marks the chosen candidates as kept on the IO dispatcher, then, back on the caller's context,
 * drops them from the list by key, clears the selection and posts a message with the count.
 */
package com.example.photosynthesis

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 留下勾选的:标为已留下,从列表移除、清空选择、留一句结果条。 **/
suspend fun keepChosenEffect(
    chosen: List<PeriodReview.Cand>,
    context: Context,
    db: SentDb,
    allState: MutableState<List<PeriodReview.Cand>?>,
    selState: MutableState<Set<String>>,
    messageState: MutableState<String?>
) {
    withContext(Dispatchers.IO) { keepChosenIo(db, chosen) }
    val gone = chosen.map { it.key }.toSet()
    // A null list stays null, so nothing is rebuilt.
    allState.value = allState.value?.filter { it.key !in gone }
    selState.value = emptySet()
    messageState.value = context.getString(R.string.review_kept_n, chosen.size)
}
