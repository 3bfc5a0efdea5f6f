package com.example.photosynthesis

// ─── Partage / liaisons ───────────────────────────────────────────────────

/** Dates connues de l'album source, ou null en cas d'erreur. */
internal fun copyDatesSource(s: AppSettings, sourceLeaf: String): Map<String, Long>? = try {
    // Any exception, cancellation included, becomes null.
    TrashEngine.readDates(s, TrashEngine.auth(s), sourceLeaf)
} catch (_: Exception) { null }
