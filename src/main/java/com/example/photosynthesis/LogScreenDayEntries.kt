package com.example.photosynthesis

import android.content.Context

/** Entradas do dia escolhido no log (RunLog.readDay); sem dia, lista vazia. */
internal suspend fun loadEntries(day: String?, context: Context): List<RunLog.Entry> =
    if (day == null) emptyList()else RunLog.readDay(context, day)
