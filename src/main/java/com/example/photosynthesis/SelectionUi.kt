/*
 * Builds the Compose pieces for multi-selection in a photo grid: a square cell that routes a tap
 * either to toggling or to opening, a long-press drag modifier that selects a range of cells, and
 * top and bottom bars for the selection. The selection set belongs to the caller, which passes the
 * current set in and gets changes back through onToggle or onChange. dragSelect snapshots the
 * selection when the gesture starts and rebuilds the result from that snapshot on every move. The
 * bottom bar disables every action while SyncEngine.running is true.
 */
package com.example.photosynthesis

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Квадратная плитка сетки с мульти-выбором: в активном режиме выбора тап
 * переключает её, вне его открывает просмотр. В режиме выбора в углу
 * есть «⤢» — прямой вход в просмотр, пока тап занят выбором.
 */
@Composable
fun SelectableCell(
    selectionActive: Boolean,
    selected: Boolean,
    onOpen: () -> Unit,
    onToggle: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    // aspectRatio(1f) makes the height follow the width the grid gives, so cells stay square. The
    // tap handler checks selectionActive, so the same tap toggles the cell in selection mode and
    // opens it otherwise.
    Box(
        modifier = modifier
            .aspectRatio(1f)
            .padding(1.dp)
            .combinedClickable(
                onClick = { if (selectionActive) onToggle() else onOpen() },
            ),
    ) {
        // The content is drawn first, so the markers added later in this Box are painted over the
        // picture.
        content()
        // Both overlays exist only in selection mode. The corner button has its own clickable, so
        // a tap inside it opens the photo instead of reaching the cell's toggle.
        if (selectionActive) {
            // Кружок-маркер: рамка «пусто» / белый «✓» поверх картинки
            Box(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(6.dp)
                    .size(24.dp)
                    .then(
                        if (selected) {
                            // A selected cell shows a filled white circle that carries a black
                            // check.
                            Modifier.background(Color.White, CircleShape)
                        } else {
                            // An unselected cell shows a translucent dark fill inside a white
                            // ring, so the empty marker stays visible on both light and dark
                            // photos.
                            Modifier
                                .background(Color(0x33000000), CircleShape)
                                .border(BorderStroke(2.dp, Color.White), CircleShape)
                        },
                    ),
                contentAlignment = Alignment.Center,
            ) {
                if (selected) {
                    Text("✓", color = Color.Black, style = MaterialTheme.typography.labelLarge)
                }
            }
            // ⤢ — открыть фото даже во время мульти-выбора
            Box(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(4.dp)
                    .size(30.dp)
                    .background(Color(0x99000000), RoundedCornerShape(6.dp))
                    .clickable { onOpen() },
                contentAlignment = Alignment.Center,
            ) {
                Text("⤢", color = Color.White, style = MaterialTheme.typography.titleMedium)
            }
        }
    }
}

/**
 * Драг-выделение по плиткам сетки: долгое нажатие на плитке начинает жест,
 * дальше весь диапазон от стартовой плитки до плитки под пальцем получает
 * состояние, противоположное исходному состоянию стартовой плитки.
 */
fun <R, S> Modifier.dragSelect(
    state: LazyGridState,
    rows: List<R>,
    gridKey: (R) -> Any?,
    selKey: (R) -> S,
    selected: Set<S>,
    onChange: (Set<S>) -> Unit,
): Modifier = composed {
    // pointerInput is keyed only on state, so its gesture coroutine survives recomposition. These
    // holders let a running gesture read the latest rows, selection and lambdas instead of the
    // values captured when the coroutine started.
    val rowsNow by rememberUpdatedState(rows)
    val selectedNow by rememberUpdatedState(selected)
    val onChangeNow by rememberUpdatedState(onChange)
    val gridKeyNow by rememberUpdatedState(gridKey)
    val selKeyNow by rememberUpdatedState(selKey)
    val haptic = LocalHapticFeedback.current
    pointerInput(state) {
        // An anchor of -1 means no gesture is active or the press began outside any row. onDrag
        // ignores moves while it is -1.
        var anchor = -1
        // The direction, add or remove, is fixed once per gesture from the starting tile.
        var adding = true
        // The snapshot of the selection at gesture start. Every move recomputes from it rather
        // than from the live set.
        var base: Set<S> = emptySet()

        // Индекс строки под пальцем — через ключ видимой ячейки сетки
        fun rowAt(offset: Offset): Int {
            // Hit-tests only the visible items, in the grid's layout coordinates. The ranges are
            // half-open, so a cell at x=0 with width 100 covers 0..99, and x=100 belongs to the
            // next cell. A point in a gap returns -1.
            val item = state.layoutInfo.visibleItemsInfo.firstOrNull {
                offset.x.toInt() in it.offset.x until it.offset.x + it.size.width &&
                    offset.y.toInt() in it.offset.y until it.offset.y + it.size.height
            } ?: return -1
            // Maps the cell's grid key back to an index in rows. The result is -1 when no row
            // carries that key.
            return rowsNow.indexOfFirst { gridKeyNow(it) == item.key }
        }

        detectDragGesturesAfterLongPress(
            onDragStart = { offset ->
                anchor = rowAt(offset)
                if (anchor >= 0) {
                    base = selectedNow
                    val key = selKeyNow(rowsNow[anchor])
                    // If the starting tile was unselected, adding is true and the tile is added at
                    // once. If it was selected, the tile is removed.
                    adding = key !in base
                    onChangeNow(if (adding) base + key else base - key)
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                }
            },
            onDrag = { change, _ ->
                change.consume()
                val current = rowAt(change.position)
                if (anchor >= 0 && current >= 0) {
                    // The range spans both directions. With anchor 5 and the finger on 2, rows
                    // 2..5 are applied to base. Dragging back to 4 applies only 4..5, so rows 2
                    // and 3 return to their state in base.
                    val keys = (minOf(anchor, current)..maxOf(anchor, current)).map { selKeyNow(rowsNow[it]) }
                    onChangeNow(if (adding) base + keys else base - keys.toSet())
                }
            },
            onDragEnd = { anchor = -1 },
            onDragCancel = { anchor = -1 },
        )
    }
}

/**
 * Нижняя панель для выбранного: [main] всегда на виду, [more] — под «⋮».
 * Пока идёт [SyncEngine.running], все кнопки недоступны.
 */
@Composable
fun SelectionBottomBar(
    main: List<BarAction>,
    more: List<BarAction>,
) {
    val ctx = LocalContext.current
    // While a sync runs, every button and menu item is disabled, whatever its own enabled flag
    // says.
    val running by SyncEngine.running.collectAsState()
    // Whether the overflow menu is open is kept locally and survives recomposition.
    var moreOpen by remember { mutableStateOf(false) }
    val btnPad = PaddingValues(horizontal = 4.dp, vertical = 8.dp)

    Row(
        Modifier.fillMaxWidth().padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each main action gets an equal share of the row width.
        for (action in main) {
            Button(
                onClick = action.onClick,
                enabled = action.enabled && !running,
                modifier = Modifier.weight(1f),
                contentPadding = btnPad,
            ) {
                // In narrow weighted buttons, long labels wrap to at most two centred lines.
                Text(
                    action.label,
                    style = MaterialTheme.typography.labelMedium,
                    textAlign = TextAlign.Center,
                    maxLines = 2,
                )
            }
        }
        // The overflow button appears only when there is at least one extra action.
        if (more.isNotEmpty()) {
            // The Box anchors the DropdownMenu to the overflow button.
            Box(contentAlignment = Alignment.TopStart) {
                OutlinedButton(onClick = { moreOpen = true }, contentPadding = btnPad) {
                    Text("⋮ ${ctx.getString(R.string.sel_more)}", style = MaterialTheme.typography.labelMedium)
                }
                DropdownMenu(expanded = moreOpen, onDismissRequest = { moreOpen = false }) {
                    for (action in more) {
                        // Choosing an item closes the menu before the action runs.
                        DropdownMenuItem(
                            text = { Text(action.label) },
                            onClick = { moreOpen = false; action.onClick() },
                            enabled = action.enabled && !running,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Шапка режима выбора: сброс, «выбрано N» и «все / ничего».
 */
@Composable
fun SelectionTopBar(
    count: Int,
    allSelected: Boolean,
    onClear: () -> Unit,
    onToggleAll: () -> Unit,
) {
    val ctx = LocalContext.current
    Row(
        Modifier
            .fillMaxWidth()
            .background(
                MaterialTheme.colorScheme.secondaryContainer,
                RoundedCornerShape(10.dp),
            ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The cross calls onClear. Leaving or clearing the selection is up to the caller.
        TextButton(onClick = onClear) { Text("✕", style = MaterialTheme.typography.titleMedium) }
        // Takes the remaining width between the two buttons and formats count into the string
        // resource.
        Text(
            ctx.getString(R.string.gal_selected_n_m, count),
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.titleSmall,
        )
        // The label names the opposite action: when everything is selected, it offers the "none"
        // string.
        TextButton(onClick = onToggleAll) {
            Text(ctx.getString(if (allSelected) R.string.gal_none else R.string.gal_all))
        }
    }
}
