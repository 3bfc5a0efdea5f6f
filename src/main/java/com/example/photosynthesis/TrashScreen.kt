/*
 * Shows the trash entries whose leaf is visible, lets the user select them, and hands restore and
 * permanent delete to RestoreEngine as background jobs, while purging expired entries runs
 * directly through TrashEngine. Each change to reloadTick reruns the list load. That happens on
 * the refresh button, after a purge, and whenever RestoreEngine's status string turns empty.
 * Selection is a set of keyOf strings, pruned after each load and cleared after each enqueue.
 * While SyncEngine reports a running sync, the actions only post the sync-lock message.
 */
package com.example.photosynthesis

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

// Schlüssel für Liste und Auswahl: Leaf plus gespeicherter Name.
private fun keyOf(entry: TrashEntry): String = "${entry.leaf}/${entry.storedName}"

/**
 * onBack is the only way out; the screen keeps no result of its own.
 */
@Composable
fun TrashScreen(
    onBack: () -> Unit
) {
    val context = LocalContext.current
    // The purge coroutine is launched in the scope held by AppScope rather than in one created for
    // this composition.
    val scope = remember { AppScope.scope }
    // Starts empty with loading true, so the first frame shows the loading text instead of the
    // empty text.
    var entries by remember { mutableStateOf<List<TrashEntry>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var message by remember { mutableStateOf("") }
    // Only a counter: each increment restarts the LaunchedEffect keyed on it, which reloads the
    // list.
    var reloadTick by remember { mutableIntStateOf(0) }
    // Ausgewählte Einträge (Schlüssel aus keyOf).
    var selected by remember { mutableStateOf(emptySet<String>()) }
    // Set only by purgeExpired; it disables the purge, selection and action buttons meanwhile.
    var busy by remember { mutableStateOf(false) }
    // Bestätigungsdialog für „Endgültig löschen" (Liste der Ziele).
    var confirmDelete by remember { mutableStateOf<List<TrashEntry>?>(null) }
    // Sync-Sperre: während eines Syncs keine Papierkorb-Aktionen.
    val syncing by SyncEngine.running.collectAsState()

    val dateFormat = DateTimeFormatter.ofPattern("dd.MM.yyyy")

    // Lädt die Papierkorb-Liste neu, sobald reloadTick sich ändert.
    LaunchedEffect(reloadTick) {
        // Loading is set during reloads too, but the loading text only shows while entries is
        // empty, so an existing list stays visible.
        loading = true
        try {
            // Einträge ausblenden, deren Leaf nicht sichtbar ist.
            val visible = RulesSync.visibleLeaves(context)
            // visible is a predicate on the leaf, so hidden leaves drop out before entries are
            // stored.
            entries = TrashEngine.list(context).filter { visible(it.leaf) }
            // Auswahl auf noch existierende Einträge beschneiden.
            val alive = entries.map { keyOf(it) }.toSet()
            // Keeps only keys that still exist, e.g. selected {a/x, b/y} with only a/x reloaded
            // leaves {a/x}, so later actions never target vanished entries.
            selected = selected.filter { it in alive }.toSet()
        } catch (e: CancellationException) { throw e }
        catch (e: Exception) {
            // On failure entries keeps its previous value and the error is shown; loading is still
            // cleared below.
            message = context.getString(R.string.trash_read_fail, e.message ?: "")
        }
        loading = false
    }

    // Wiederherstellen / endgültiges Löschen laufen als
    // Hintergrundaufträge im RestoreEngine. Dieser Schirm zeigt nur
    // dessen Status und lädt die Liste neu, sobald der Status leer ist.
    val rs by RestoreEngine.state.collectAsState()
    // Keyed on the status text: a non-empty status is copied into message, and an empty one
    // triggers a reload. On first composition with an empty status this also bumps reloadTick once
    // more.
    LaunchedEffect(rs) {
        if (rs.isNotEmpty()) message = rs
        else reloadTick++
    }

    // Has a side effect: while a sync runs it sets the lock message before returning true.
    fun syncBlocks(): Boolean {
        if (syncing) message = syncLockMessage(context)
        return syncing
    }

    // Only enqueues the job; the list refreshes later, when RestoreEngine's status empties.
    fun restore(targets: List<TrashEntry>) {
        if (syncBlocks()) return
        RestoreEngine.enqueueTrash(context, "tr_restore", targets)
        message = context.getString(R.string.job_queued_trrestore, targets.size)
        // Selection is cleared right after enqueuing, so repeated taps cannot queue the same
        // entries again from the bar.
        selected = emptySet()
    }

    // Reached only from the confirmation dialog, which first clears confirmDelete.
    fun deleteForever(targets: List<TrashEntry>) {
        if (syncBlocks()) return
        RestoreEngine.enqueueTrash(context, "tr_del", targets)
        message = context.getString(R.string.job_queued_trdel, targets.size)
        selected = emptySet()
    }

    // Räumt den Papierkorb sofort auf (TrashEngine.purgeNow), meldet
    // das Ergebnis und lädt danach die Liste neu.
    fun purgeExpired() {
        if (syncBlocks()) return
        // busy is set before launching, so the button is disabled before the coroutine starts.
        busy = true
        scope.launch {
            message = context.getString(R.string.trash_purge_searching)
            try {
                val (deleted, failed) = TrashEngine.purgeNow(context)
                // Both zero gives the "none" text; otherwise, e.g. deleted 3 and failed 1, the
                // done text is followed by a space and the failed text.
                message = if (deleted == 0 && failed == 0)
                    context.getString(R.string.trash_purge_none)
                else
                    context.getString(R.string.trash_purge_done, deleted) +
                        if (failed > 0) " " + context.getString(R.string.trash_purge_failed, failed) else ""
            } catch (e: CancellationException) { throw e }
            catch (e: Exception) {
                message = context.getString(R.string.trash_purge_error, e.message ?: "")
            }
            // Reached after success and after a caught error, so the button re-enables and the
            // list reloads either way.
            busy = false
            reloadTick++
        }
    }

    // Recomputed on each recomposition in list order; selected keys without a matching entry are
    // ignored.
    val selectedEntries = entries.filter { keyOf(it) in selected }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .padding(horizontal = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedButton(onClick = onBack) { Text(context.getString(R.string.s_back)) }
            Spacer(Modifier.width(12.dp))
            Text(
                text = context.getString(R.string.trash_title, entries.size),
                style = MaterialTheme.typography.titleLarge
            )
            // Rechts sitzt das Aktualisieren.
            Spacer(Modifier.width(12.dp))
            // Refresh only bumps the tick; the load effect does the work.
            OutlinedButton(onClick = { reloadTick++ }) { ReloadLabel() }
        }

        Text(
            text = context.getString(R.string.trash_info),
            modifier = Modifier.padding(vertical = 6.dp),
            style = MaterialTheme.typography.bodySmall
        )

        // The sync lock is checked inside purgeExpired, so this button stays enabled during a sync
        // and reports the lock instead.
        SOutlinedButton(onClick = { purgeExpired() }, enabled = !busy) {
            Text(context.getString(R.string.trash_purge_btn))
        }

        // Auswahlleiste als eigene, waagerecht scrollbare Zeile.
        if (entries.isNotEmpty()) {
            LazyRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The count comes from the key set, which the load prunes to existing entries.
                item { Text(context.getString(R.string.trash_selected, selected.size)) }
                item {
                    OutlinedButton(
                        enabled = !busy,
                        onClick = { selected = entries.map { keyOf(it) }.toSet() }
                    ) { Text(context.getString(R.string.trash_all)) }
                }
                item {
                    // Invert is all current keys minus the selection, e.g. keys {a, b, c} with {a}
                    // selected becomes {b, c}.
                    OutlinedButton(
                        enabled = !busy,
                        onClick = {
                            selected = entries.map { keyOf(it) }.toSet() - selected
                        }
                    ) { Text(context.getString(R.string.trash_invert)) }
                }
                // Restore, delete and clear only appear once something is selected.
                if (selected.isNotEmpty()) {
                    item {
                        SButton(
                            enabled = !busy,
                            onClick = { restore(selectedEntries) }
                        ) { Text(context.getString(R.string.trash_restore)) }
                    }
                    // Opens the confirmation dialog with the selected entries instead of deleting
                    // directly.
                    item {
                        SOutlinedButton(
                            enabled = !busy,
                            onClick = { confirmDelete = selectedEntries }
                        ) { Text(context.getString(R.string.trash_delete_forever)) }
                    }
                    // Clearing the selection is not disabled by busy.
                    item { TextButton(onClick = { selected = emptySet() }) { Text(context.getString(R.string.trash_none)) } }
                }
            }
        }

        // Nothing on this screen resets message to empty, so the last status stays until another
        // one replaces it.
        if (message.isNotEmpty()) {
            Text(
                text = message,
                modifier = Modifier.padding(vertical = 4.dp),
                style = MaterialTheme.typography.bodyMedium
            )
        }

        when {
            // The loading text only shows when no entries are loaded yet; once loading ends with
            // none, the empty text shows.
            loading && entries.isEmpty() -> Text(context.getString(R.string.trash_loading))
            entries.isEmpty() -> Text(context.getString(R.string.trash_empty))
            else -> LazyColumn(
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // The keyOf string also serves as the row key, so rows keep their identity across
                // reloads and pruning.
                items(entries, key = { keyOf(it) }) { entry ->
                    TrashEntryItem(
                        entry = entry,
                        selected = selected,
                        context = context,
                        dateFormat = dateFormat,
                        syncing = syncing,
                        busy = busy,
                        onToggle = {
                            val k = keyOf(entry)
                            selected = if (k in selected) selected - k else selected + k
                        },
                        onRestore = { restore(listOf(entry)) },
                        onDelete = { confirmDelete = listOf(entry) }
                    )
                }
            }
        }
    }

    // Bestätigungsdialog vor dem endgültigen Löschen.
    confirmDelete?.let { targets ->
        AlertDialog(
            onDismissRequest = { confirmDelete = null },
            title = { Text(context.getString(R.string.trash_confirm_title)) },
            text = {
                Text(
                    if (targets.size == 1)
                        context.getString(R.string.trash_confirm_one, targets[0].originalName)
                    else context.getString(R.string.trash_confirm_many, targets.size)
                )
            },
            confirmButton = {
                STextButton(
                    onClick = {
                        confirmDelete = null
                        deleteForever(targets)
                    }
                ) { Text(context.getString(R.string.trash_delete)) }
            },
            dismissButton = {
                TextButton(onClick = { confirmDelete = null }) {
                    // Cancel, like dismissing the dialog, only clears confirmDelete, so no job is
                    // enqueued. Confirm names the single entry's original name or shows the count,
                    // then calls deleteForever, which can still be refused by the sync lock.
                    Text(context.getString(R.string.c_cancel))
                }
            }
        )
    }
}
