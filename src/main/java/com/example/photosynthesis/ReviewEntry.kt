package com.example.photosynthesis

import java.util.Calendar

/** Une entrée de la file de réconciliation manuelle. */
class ReviewEntry(val item: MediaItem, val trash: Boolean, val ref: Any) {
    val key: String = item.baseUri.toString()
    val folder: String = item.folder
    /**
     * The year comes from dateTaken in the device's default time zone.
     */
    val year: Int = Calendar.getInstance()
        .also { it.timeInMillis = item.dateTaken }
        .get(Calendar.YEAR)
}
