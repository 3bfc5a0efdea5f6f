package com.example.photosynthesis

/**
 * enabled defaults to true, so callers pass it only to disable the action.
 */
class BarAction(
    val label: String,
    val enabled: Boolean = true,
    val onClick: () -> Unit,
)
