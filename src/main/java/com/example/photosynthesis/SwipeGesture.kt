/*
 * Runs a pointer-input loop, one pass per gesture, over Compose state the viewer shares. Scale and
 * offset hold the zoom transform, dragX gives live feedback during a one-finger drag, and index
 * selects the entry. When all fingers lift, the summed drag may move the index, and then dragX
 * resets.
 */
package com.example.photosynthesis

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.unit.IntSize

/** Pinch zooms and pans when zoomed in; a one-finger horizontal drag at 1×
 *  swipes to the previous/next item. */
internal suspend fun PointerInputScope.swipeGesture(
    entries: List<ViewerItem>,
    scale: MutableFloatState,
    offset: MutableState<Offset>,
    box: MutableState<IntSize>,
    dragX: MutableFloatState,
    index: MutableIntState,
) {
    awaitEachGesture {
        // Setting requireUnconsumed to false lets the gesture start even if another handler
        // already consumed the down event.
        awaitFirstDown(requireUnconsumed = false)
        // Once a second finger touches down, the whole gesture counts as multi-touch.
        var multiTouch = false
        do {
            val event = awaitPointerEvent()
            if (event.changes.size >= 2) multiTouch = true
            val zoom = event.calculateZoom()
            val pan = event.calculatePan()
            // The 1.01 tolerance treats a scale just above 1 as unzoomed, so float drift after
            // pinching back out does not keep pan mode on.
            if (multiTouch || scale.floatValue > 1.01f) {
                val newScale = (scale.floatValue * zoom).coerceIn(1f, 6f)
                scale.floatValue = newScale
                if (newScale <= 1.01f) {
                    offset.value = Offset.Zero
                } else {
                    val bw = box.value.width
                    val bh = box.value.height
                    // These limits keep the scaled content covering the box. For a 1000 px wide
                    // box at 3×, maxX = 1000 × 2 / 2 = 1000, so offset.x stays within ±1000.
                    val maxX = bw * (newScale - 1f) / 2f
                    val maxY = bh * (newScale - 1f) / 2f
                    offset.value = Offset(
                        (offset.value.x + pan.x).coerceIn(-maxX, maxX),
                        (offset.value.y + pan.y).coerceIn(-maxY, maxY),
                    )
                }
                event.changes.forEach { if (it.positionChanged()) it.consume() }
            } else {
                // Single-touch horizontal drag: page flip with offset feedback.
                dragX.floatValue += pan.x
                event.changes.forEach { if (it.positionChanged()) it.consume() }
            }
        } while (event.changes.any { it.pressed })
        // Gesture ended: flip the page if the drag crossed the threshold.
        if (!multiTouch && scale.floatValue <= 1.01f) {
            // With an 800 px wide box the threshold is 100, so a drag further left than -100 moves
            // to the next entry unless the index is already at the last one.
            val threshold = box.value.width / 8f
            val prev = dragX.floatValue
            if (prev < -threshold && index.intValue < entries.lastIndex) {
                index.intValue += 1
            } else if (prev > threshold && index.intValue > 0) {
                index.intValue -= 1
            }
        }
        // The reset runs even after multi-touch or zoomed gestures, so drag feedback never carries
        // into the next gesture.
        dragX.floatValue = 0f
    }
}
