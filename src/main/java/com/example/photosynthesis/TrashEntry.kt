package com.example.photosynthesis

import java.time.LocalDate
import java.time.temporal.ChronoUnit

/** Une entrée de la corbeille. */
class TrashEntry(
    val leaf: String,
    /** Nom stocké dans la corbeille. */
    val storedName: String,
    val originalName: String,
    val date: LocalDate
) {
    /** Jours restants sur 30 depuis [date]. */
    val daysLeft: Long get() = 30L - ChronoUnit.DAYS.between(date, LocalDate.now())
}
