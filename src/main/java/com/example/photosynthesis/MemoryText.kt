/*
 * Builds today's memory summary from the table grouped by day, or returns null on a non-memory day
 * or when today has no entries.
 */
package com.example.photosynthesis

import android.content.Context
import java.util.Calendar

// Today-memory summary text (null when not memory day).
internal suspend fun memoryText(context: Context): String? {
    val table = MemoriesEngine.byDay(MemoriesEngine.load(context))
    return if (MemoriesEngine.isMemoryToday(context, table)) {
        val cal = Calendar.getInstance()
        // Calendar months are zero-based, so adding one yields 1 to 12.
        val todays = MemoriesEngine.forDay(table, cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DATE))
        if (todays.isEmpty()) null else MemoriesEngine.summary(context, todays)
    } else null
}
