package com.example.photosynthesis

import android.content.Context
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The whole trash, newest first. */
suspend fun TrashEngine.list(context: Context): List<TrashEntry> = withContext(Dispatchers.IO) {
    val s = AppSettings(context); val auth = TrashEngine.auth(s)
    // Scan failures are not caught here and reach the caller. Names not matching nameRegex, or not
    // media, are dropped.
    TrashEngine.scan(s, auth, arrayOf("_Trash"), emptySet())
        .mapNotNull { (leaf, stored) ->
            val m = TrashEngine.nameRegex.find(stored) ?: return@mapNotNull null
            if (!TrashEngine.isMedia(m.groupValues[2])) return@mapNotNull null
            // An unparseable date drops only this one entry rather than throwing out of
            // mapNotNull and discarding the entire listing.
            val date = try {
                // Group 1 is read as a compact yyyyMMdd date.
                LocalDate.parse(m.groupValues[1], DateTimeFormatter.BASIC_ISO_DATE)
            } catch (e: Exception) {
                return@mapNotNull null
            }
            TrashEntry(leaf, stored, m.groupValues[2], date)
        }
        .sortedByDescending { it.date }
}
