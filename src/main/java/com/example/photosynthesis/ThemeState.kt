package com.example.photosynthesis

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Reactive theme configuration, read by [PhosysTheme].
 * mode: "auto" | "light" | "dark". expert is layered on top of the resolved colors.
 */
object ThemeState {
    /**
     * Backed by Compose state, so changing it recomposes the theme.
     */
    var mode by mutableStateOf("auto")
    var expert by mutableStateOf(false)
}
