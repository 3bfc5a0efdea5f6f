package com.example.photosynthesis

/** Build flags read by the code (no Gradle build here to generate them). */
object BuildConfig {
    /** Off: retrying failures starts a background send run (FailuresScreen). */
    const val LAUNCH_MODE = false
}
