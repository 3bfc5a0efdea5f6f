/*
 * Handles only double taps and writes directly to the scale and offset state. Single taps and long
 * presses do nothing here.
 */
package com.example.photosynthesis

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

/** Double-tap toggles 1× ↔ 2.5× zoom (and resets the pan when zooming out). */
internal suspend fun PointerInputScope.tapZoom(
    scale: MutableFloatState,
    offset: MutableState<Offset>,
) {
    detectTapGestures(
        onDoubleTap = {
            if (scale.floatValue > 1f) {
                scale.floatValue = 1f
                offset.value = Offset.Zero
            } else {
                // Zooming in keeps the current offset, which the zoom-out branch reset to zero.
                scale.floatValue = 2.5f
            }
        },
    )
}
