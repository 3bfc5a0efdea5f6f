package com.example.photosynthesis

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Global Compose state holder telling the bottom navigation bar whether to hide.
 */
object NavBarState {
    /**
     * Snapshot state, so any composable reading it recomposes when it flips. The bar starts shown.
     */
    var hidden by mutableStateOf(false)
}
