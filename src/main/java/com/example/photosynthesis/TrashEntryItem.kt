/*
 * Renders one trash entry as a row with a selection box, its name, an info line and restore and
 * delete buttons, plus the refresh-button label. The row keeps no state of its own and passes
 * every tap to the caller's callbacks.
 */
package com.example.photosynthesis

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.time.format.DateTimeFormatter

// Eine Zeile des Papierkorbs: Auswahl, Name, Herkunft/Datum/Resttage, Wiederherstellen, Löschen.
@Composable
fun TrashEntryItem(
    entry: TrashEntry,
    selected: Set<String>,
    context: Context,
    dateFormat: DateTimeFormatter,
    syncing: Boolean,
    busy: Boolean,
    onToggle: () -> Unit,
    onRestore: () -> Unit,
    onDelete: () -> Unit,
) {
    // Selection is tested by a key of the form leaf/storedName. For leaf "DCIM" and stored name
    // "a.jpg" the row is checked only when "DCIM/a.jpg" is in selected, so the caller must build
    // its keys the same way.
    val key = "${entry.leaf}/${entry.storedName}"
    // A tap anywhere on the row toggles the selection just as the box does, and both are disabled
    // while busy.
    Row(
        Modifier.fillMaxWidth().clickable(enabled = !busy) { onToggle() },
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The new checked value is ignored. The caller's onToggle changes selected, and the box
        // shows the result on the next composition.
        Checkbox(checked = key in selected, onCheckedChange = { onToggle() }, enabled = !busy)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
            Text(entry.originalName, style = MaterialTheme.typography.titleSmall)
            Text(
                context.getString(R.string.trash_item_info, entry.leaf, entry.date.format(dateFormat), entry.daysLeft),
                style = MaterialTheme.typography.bodySmall
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Restore and delete are blocked during a sync as well as while busy, but
                // selecting rows still works during a sync.
                SButton(enabled = !busy && !syncing, onClick = onRestore) { Text(context.getString(R.string.trash_restore)) }
                SOutlinedButton(enabled = !busy && !syncing, onClick = onDelete) { Text(context.getString(R.string.trash_delete)) }
            }
        }
    }
}

// Beschriftung des Aktualisieren-Knopfs.
@Composable
fun ReloadLabel() {
    // The text is read through the composition's current context because no context is passed in.
    Text(LocalContext.current.getString(R.string.lnk_l_refresh))
}
