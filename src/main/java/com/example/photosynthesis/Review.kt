package com.example.photosynthesis

/** Les familles de la réconciliation manuelle. */
enum class Review { NONE, MISSING, REDUCED_ONLY, ORPHANS }
