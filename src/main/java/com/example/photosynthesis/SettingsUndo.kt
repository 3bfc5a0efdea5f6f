/*
 * Provides Compose pieces for a settings screen that share one UndoState: a bottom bar with cancel
 * and save buttons, and a dialog shown before leaving. The bar polls the state on a timer and
 * enables both buttons only while state.changed is true. Cancel calls state.undo() and then the
 * caller's onReset. The leave dialog appears only when a pending action is passed. Its save and
 * discard choices call the matching state method, then onDone, then the pending action.
 */
package com.example.photosynthesis

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/**
 * Отмена и сохранение правок на экране настроек:
 *
 *  - пока есть несохранённые правки, кнопки «Отменить» и «Сохранить» активны;
 *  - «Отменить» откатывает правки и вызывает onReset;
 *  - «Сохранить» сохраняет текущее состояние;
 *  - при попытке уйти спрашиваем: сохранить, отменить или остаться.
 */

@Composable
fun rememberUndoState(): UndoState {
    val context = LocalContext.current
    // remember keeps one UndoState while this call stays in composition, so it holds the context
    // captured on the first composition.
    return remember { UndoState(context) }
}

/** Плашка внизу с «Отменить изменения» / «Сохранить» — кнопки активны при правках. */
@Composable
fun UndoBar(state: UndoState, onReset: () -> Unit) {
    // The effect is keyed on Unit, so the polling loop starts once per entry into composition and
    // is cancelled at delay when the bar leaves.
    val context = LocalContext.current
    // Опрашиваем состояние каждые 700 мс, чтобы плашка обновлялась.
    LaunchedEffect(Unit) { while (true) { state.refresh(); delay(700) } }
    Column(
        Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(horizontal = 16.dp, vertical = 6.dp)
    ) {
        // The pending-changes hint shows only while state.changed is true, the same flag that
        // enables both buttons below.
        if (state.changed) {
            Text(
                context.getString(R.string.undo_pending),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // state.undo() runs first and onReset second, so the caller's reset happens after the
            // state call returns.
            OutlinedButton(
                onClick = {
                    state.undo()
                    onReset()
                },
                modifier = Modifier.weight(1f),
                enabled = state.changed,
            ) { Text(context.getString(R.string.undo_cancel), maxLines = 1) }
            // Save calls only state.save(); no callback reaches the caller.
            Button(
                onClick = { state.save() },
                modifier = Modifier.weight(1f),
                enabled = state.changed,
            ) { Text(context.getString(R.string.undo_save), maxLines = 1) }
        }
    }
}

/**
 * Защита от потери правок при выходе: если задано отложенное действие pending —
 * не даём уйти молча, спрашиваем сохранить, отменить или остаться.
 */
@Composable
fun LeaveGuard(state: UndoState, pending: (() -> Unit)?, onDone: () -> Unit) {
    val context = LocalContext.current
    // With a null pending action the function returns before emitting anything, so no dialog is
    // shown.
    val leave = pending ?: return
    // confirmButton is empty because all three choices sit in the text slot; dismissing the dialog
    // calls onDone, the same as the stay choice.
    AlertDialog(
        onDismissRequest = onDone,
        confirmButton = {},
        title = { Text(context.getString(R.string.leave_title)) },
        text = {
            Column {
                Text(context.getString(R.string.leave_text))
                Spacer(Modifier.height(12.dp))
                Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.End) {
                    // onDone is called before leave(), so the caller's dismissal runs before the
                    // deferred leave action.
                    TextButton(onClick = { state.save(); onDone(); leave() }) {
                        Text(context.getString(R.string.leave_save))
                    }
                    TextButton(onClick = { state.undo(); onDone(); leave() }) {
                        Text(context.getString(R.string.leave_discard))
                    }
                    // Stay only calls onDone, so it closes the dialog without calling the state or
                    // the pending action.
                    TextButton(onClick = onDone) {
                        Text(context.getString(R.string.leave_stay))
                    }
                }
            }
        },
    )
}
