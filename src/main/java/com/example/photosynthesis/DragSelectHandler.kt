/*
 * Turns a long press on a lazy grid into a drag that selects or deselects every item between the
 * pressed cell and the cell under the finger. Each gesture first watches events without consuming
 * them until the long-press timeout, so taps and scrolls pass through untouched. Rows, keys, the
 * selection and the callback are read through State objects when a gesture begins, and each new
 * selection is handed to the callback rather than stored here.
 */
package com.example.photosynthesis

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp
import kotlin.math.max
import kotlin.math.min

/**
 * 拖动多选：长按（viewConfiguration.longPressTimeoutMillis）后
 * 跟手拖动连续选中/取消整条路径，释放结束。用 Initial 阶段识别长按（不消费事件）；
 * 长按确立后消费其后的所有事件，手指靠近上下边缘时滚动网格。
 */
internal class DragSelectHandler(
    private val haptic: HapticFeedback,
    private val state: LazyGridState,
    private val rowsNow: State<List<Any>>,
    private val gridKeyNow: State<(Any) -> Any>,
    private val selectedNow: State<Set<Any>>,
    private val selKeyNow: State<(Any) -> Any>,
    private val onChangeNow: State<(Set<Any>) -> Unit>,
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        val timeout = viewConfiguration.longPressTimeoutMillis
        val slop = viewConfiguration.touchSlop
        awaitEachGesture {
            val down = awaitFirstDown(
                requireUnconsumed = false,
                pass = PointerEventPass.Initial,
            )
            // 超时前抬起、移动超过 slop 或多指按下时返回 true；超时（长按）时为 null
            val notLong = withTimeoutOrNull(timeout) {
                while (true) {
                    val ev = awaitPointerEvent(PointerEventPass.Initial)
                    val c = ev.changes.firstOrNull { it.id == down.id } ?: return@withTimeoutOrNull true
                    if (!c.pressed ||
                        ev.changes.size > 1 ||
                        (c.position - down.position).getDistance() > slop
                    ) return@withTimeoutOrNull true
                }
                // The loop never exits normally; this value only gives the lambda a Boolean type.
                @Suppress("UNREACHABLE_CODE")
                false
            }
            if (notLong != null) return@awaitEachGesture

            val list = rowsNow.value
            // Maps grid keys to row indices from this gesture's snapshot of rows, so rows changed
            // mid-drag are not seen.
            val idxByKey = HashMap<Any, Int>(list.size * 2)
            list.forEachIndexed { i, r -> idxByKey[gridKeyNow.value(r)] = i }
            // Hit-tests visible items in viewport coordinates; gaps between cells or unknown keys
            // yield null.
            fun indexAt(p: Offset): Int? =
                state.layoutInfo.visibleItemsInfo.firstOrNull { item ->
                    p.x >= item.offset.x && p.x < item.offset.x + item.size.width &&
                        p.y >= item.offset.y && p.y < item.offset.y + item.size.height
                }?.let { idxByKey[it.key] }

            val start = indexAt(down.position) ?: return@awaitEachGesture
            val base = selectedNow.value
            // The start item fixes the mode: if it was unselected the drag adds, otherwise it
            // removes.
            val add = !base.contains(selKeyNow.value(list[start]))
            haptic.performHapticFeedback(HapticFeedbackType.LongPress)

            fun apply(cur: Int) {
                // Always rebuilt from base, so shrinking the drag restores items outside it; start
                // 5 and cur 2 give 2..5, four keys.
                val range = min(start, cur)..max(start, cur)
                val keys = range.map { selKeyNow.value(list[it]) }
                onChangeNow.value(
                    if (add) base + keys else base - keys.toSet(),
                )
            }
            var last = start
            apply(start)

            // Scrolling only happens when a pointer event arrives, 28 px per event inside this
            // 72dp band.
            val edge = 72.dp.toPx()
            while (true) {
                val ev = awaitPointerEvent(PointerEventPass.Initial)
                val c = ev.changes.firstOrNull { it.id == down.id } ?: break
                ev.changes.forEach { it.consume() }
                if (!c.pressed) break
                when {
                    c.position.y < edge -> state.dispatchRawDelta(-28f)
                    c.position.y > size.height - edge -> state.dispatchRawDelta(28f)
                }
                indexAt(c.position)?.let {
                    // Calls apply only when the hovered item changes, avoiding repeated callbacks
                    // for one cell.
                    if (it != last) { last = it; apply(it) }
                }
            }
        }
    }
}
