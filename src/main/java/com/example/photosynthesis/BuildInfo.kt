package com.example.photosynthesis

// Infos figées au moment de la compilation.
object BuildInfo {
    /**
     * Expiry.deadline parses this with dd.MM.yyyy HH:mm. Any other format makes Expiry.end null.
     */
    const val BUILT = "18.11.2026 13:25"   // date/heure de compilation (Europe/Zurich)
    const val LOT = "13"               // numéro de lot
}
