package com.example.photosynthesis

import android.content.Context
import java.util.concurrent.CancellationException

// ─── Dates ───────────────────────────────────────────────────

/** Date (ms) réelle connue pour un média par son nom de fichier, ou null. */
internal fun TrashEngine.dateFor(context: Context, leaf: String, name: String): Long? = try {
    val now = System.currentTimeMillis()
    // A cached map is reused for 600 000 ms (10 minutes); a missing or older entry is re-read and
    // re-cached. Dates of 0 or less count as unknown.
    (TrashEngine.datesCache[leaf]?.let { (ts, m) -> if (now - ts < 600_000L) m else null } ?: run {
        val s = AppSettings(context)
        TrashEngine.readDates(s, TrashEngine.auth(s), leaf)?.also { map ->
            TrashEngine.datesCache[leaf] = now to map
        }
    })?.get(name)?.takeIf { it > 0 }
} catch (e: CancellationException) {
    throw e
} catch (_: Exception) {
    null
}
