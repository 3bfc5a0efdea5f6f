/*
 * Builds one line giving the state of three labelled unique WorkManager jobs, joined by a middle
 * dot.
 */
package com.example.photosynthesis

import android.content.Context
import androidx.work.WorkManager

suspend fun taskStatesText(context: Context): String {
    val wm = WorkManager.getInstance(context)
    val labelPairs = listOf(
        context.getString(R.string.ui_task_periodic) to SyncScheduler.PERIODIC,
        context.getString(R.string.ui_task_new) to SyncScheduler.TRIGGER,
        context.getString(R.string.ui_task_delayed) to SyncScheduler.DELAYED,
    )
    // get() blocks on each WorkInfo future; a name with no recorded work shows the none string
    // instead.
    return labelPairs.joinToString(" · ") { (label, name) ->
        val state = wm.getWorkInfosForUniqueWork(name).get().firstOrNull()?.state?.name ?: context.getString(R.string.ui_task_none)
        "$label : $state"
    }
}
