/*
 * Runs the trash work on the IO dispatcher, then removes the chosen keys from the list, clears the
 * selection, posts a message with the count and the wakeText result, and clears the busy flag.
 */
package com.example.photosynthesis

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 清勾选的:排回收站 + 标 NAS-only 已处理,从列表移除、清空选择、留一句结果条,结束忙碌状态。 **/
suspend fun trashChosenEffect(
    chosen: List<PeriodReview.Cand>,
    context: Context,
    db: SentDb,
    allState: MutableState<List<PeriodReview.Cand>?>,
    selState: MutableState<Set<String>>,
    messageState: MutableState<String?>,
    busyState: MutableState<Boolean>
) {
    withContext(Dispatchers.IO) { trashChosenIo(db, chosen) }
    val whenText = wakeText(context)
    val gone = chosen.map { it.key }.toSet()
    allState.value = allState.value?.filter { it.key !in gone }
    selState.value = emptySet()
    messageState.value = context.getString(R.string.gal_deleted_everywhere_n, chosen.size, whenText)
    // If the IO call throws, none of the state updates after it run.
    busyState.value = false
}
