/*
 * Shows one folder's photos that are on the NAS but gone from the phone, in a full-screen dialog
 * whose selection and actions all belong to the caller. Each row is keyed "leaf/name", built from
 * the item pair, and checked by testing that key against the caller's selected set. Every toggle,
 * select-all and action is passed back as a callback. Deleting on the NAS goes through a local
 * confirmation dialog, while keep and defer act at once.
 */
package com.example.photosynthesis

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * Одна папка обзора за период: фото, которые есть на NAS, но уже нет на телефоне.
 * Отмеченные можно удалить и с NAS (после подтверждения) или оставить; неотмеченные —
 * отложить до обновления списка. Ключ фото — "leaf/name", как PeriodReview.Cand.key.
 */
@Composable
fun NasReviewDialog(
    leafName: String,
    onDismiss: () -> Unit,
    items: List<Pair<String, String>>,
    totalToOffer: Int,
    alreadyDone: Int,
    selected: Set<String>,
    busy: Boolean,
    onToggle: (String) -> Unit,
    onSelectAll: (Boolean) -> Unit,
    onTrashOnNas: () -> Unit,
    onKeepAndRestart: () -> Unit,
    onDefer: () -> Unit,
    onClose: () -> Unit,
) {
    val ctx = LocalContext.current
    var confirm by remember { mutableStateOf(false) }
    // Keys must be built the same way as the caller's selected set, or no row will show as
    // checked.
    val keys = items.map { "${it.first}/${it.second}" }
    // Counts only selected keys present in this list. For example, selected {a/1, a/2, b/9} with
    // items a/1 and a/3 gives 1.
    val chosen = keys.count { it in selected }

    // usePlatformDefaultWidth = false lets the Surface fill the whole screen instead of the
    // platform's dialog width.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize()) {
            Column(Modifier.safeDrawingPadding().padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(ctx.getString(R.string.review_title, leafName), style = MaterialTheme.typography.titleMedium)
                Text(ctx.getString(R.string.review_body, items.size, totalToOffer, alreadyDone),
                    style = MaterialTheme.typography.bodySmall)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Checked when every listed key is selected; with an empty list, 0 == 0 also
                    // shows it checked. The new state goes to onSelectAll without the key list.
                    Checkbox(checked = chosen == keys.size, onCheckedChange = onSelectAll)
                    Text(ctx.getString(R.string.review_hint, chosen, keys.size), style = MaterialTheme.typography.bodySmall)
                }
                // weight(1f) gives the list the height left over, so the button row below stays on
                // screen.
                LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
                    // LazyColumn keys must be unique, so items must not hold the same leaf and
                    // name twice.
                    items(keys.size, key = { keys[it] }) { i ->
                        Row(Modifier.fillMaxWidth().clickable { onToggle(keys[i]) },
                            verticalAlignment = Alignment.CenterVertically) {
                            Checkbox(checked = keys[i] in selected, onCheckedChange = { onToggle(keys[i]) })
                            // The thumbnail path is the two segments leaf and name; the video flag
                            // is derived from the file name alone.
                            NasThumb(listOf(items[i].first, items[i].second), TrashEngine.isVideoName(items[i].second),
                                Modifier.size(56.dp))
                            Spacer(Modifier.width(8.dp))
                            Text(items[i].second, maxLines = 1, style = MaterialTheme.typography.bodyMedium)
                        }
                    }
                }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Only opens the confirmation; disabled while busy or when no listed item is
                    // chosen.
                    SButton(onClick = { confirm = true }, enabled = !busy && chosen > 0) {
                        Text(ctx.getString(R.string.review_trash, chosen)) }
                    SOutlinedButton(onClick = onKeepAndRestart, enabled = !busy && chosen > 0) {
                        Text(ctx.getString(R.string.review_keep, chosen)) }
                    // Deferring stays enabled with nothing chosen, since it concerns the unchecked
                    // items.
                    SOutlinedButton(onClick = onDefer, enabled = !busy) { Text(ctx.getString(R.string.review_defer)) }
                    TextButton(onClick = onClose) { Text(ctx.getString(R.string.rev_back)) }
                }
            }
        }
    }

    // The confirm button closes this dialog before calling onTrashOnNas; the body repeats the
    // chosen count as it was when confirmation opened.
    if (confirm) AlertDialog(
        onDismissRequest = { confirm = false },
        confirmButton = { TextButton(onClick = { confirm = false; onTrashOnNas() }) {
            Text(ctx.getString(R.string.review_trash_yes)) } },
        dismissButton = { TextButton(onClick = { confirm = false }) { Text(ctx.getString(R.string.c_cancel)) } },
        title = { Text(ctx.getString(R.string.review_trash_title)) },
        text = { Text(ctx.getString(R.string.review_trash_body, chosen)) },
    )
}
