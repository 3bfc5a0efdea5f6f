/*
 * A Compose screen lets the user filter, sort, select and act on a list of ReviewEntry items shown
 * as a thumbnail grid. ReviewGrid keeps the filters, the sort and the dialog flag as local
 * remembered state and derives the visible list `shown` from `items` on each change. The selection
 * itself is owned by the caller: it comes in as `selection`, and every change goes back out
 * through onSelection. FilterMenu is a generic dropdown, and each pick writes straight into one of
 * those state variables. The bottom buttons pass the chosen entries, counted over all of `items`,
 * to onPrimary or onSecondary, with an AlertDialog in between when primaryConfirm is set.
 */
package com.example.photosynthesis

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/**
 * Dropdown picker whose button label is the title plus an arrow; `T` is whatever value a picked
 * option carries, and null is allowed so the folder and year menus can offer an "all" entry.
 */
@Composable
private fun <T> FilterMenu(title: String, options: List<Pair<String, T>>, onPick: (T) -> Unit) {
    // Open state is kept per menu instance, so the three menus open and close independently.
    var open by remember { mutableStateOf(false) }
    Box {
        TextButton(onClick = { open = true }) { Text("$title ▾", maxLines = 1) }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // Picking an option closes the menu first and then reports the option's value;
            // dismissing without a pick reports nothing.
            options.forEach { (label, value) ->
                DropdownMenuItem(text = { Text(label) }, onClick = { open = false; onPick(value) })
            }
        }
    }
}

/**
 * Общий просмотрщик ссылок с фильтрами по папке и году, сортировкой, (мульти)выбором и превью.
 *
 * primary = основное действие (с диалогом, если primaryConfirm != null), secondary — второе
 * действие (если destructive, только над выбранными из корзины).
 */
@Composable
fun ReviewGrid(
    title: String,
    hint: String,
    items: List<ReviewEntry>,
    busy: Boolean,
    selection: Set<String>,
    onSelection: (Set<String>) -> Unit,
    primaryLabel: String,
    primaryConfirm: String?,
    secondaryLabel: String?,
    destructive: Boolean,
    onPrimary: (List<ReviewEntry>) -> Unit,
    onSecondary: (List<ReviewEntry>) -> Unit,
    onPreview: (List<ReviewEntry>, Int) -> Unit,
    onBack: () -> Unit
) {
    val ctx = LocalContext.current
    var folderF by remember { mutableStateOf<String?>(null) }   // null = все папки
    var yearF by remember { mutableStateOf<Int?>(null) }        // null = все годы
    var onlyTrash by remember { mutableStateOf(false) }
    var sort by remember { mutableStateOf(0) }                  // 0 новые, 1 старые, 2 имя
    // True while the confirmation dialog for the primary action is showing.
    var confirm by remember { mutableStateOf(false) }

    // Recomputed only when the entries, a filter or the sort changes. The sorts are stable, so
    // entries with equal dates keep their order from `items`.
    val shown = remember(items, folderF, yearF, onlyTrash, sort) {
        // All active filters must match, so folder, year and the trash flag combine with AND.
        items.filter {
            (folderF == null || it.folder == folderF) &&
            (yearF == null || it.year == yearF) &&
            (!onlyTrash || it.trash)
        }.let { l ->
            when (sort) {
                0 -> l.sortedByDescending { it.item.dateTaken }
                1 -> l.sortedBy { it.item.dateTaken }
                else -> l.sortedBy { it.item.name.lowercase() }
            }
        }
    }
    // Выбранное считаем по ВСЕМУ списку (включая скрытое фильтром), а выбор/«все» — только по видимому.
    val chosen = items.filter { it.key in selection }
    // Selected entries among the visible ones only, shown in the counts line next to the total
    // selected.
    val chosenShown = shown.count { it.key in selection }
    // Each pair is a folder and its number of entries, sorted by folder string, e.g. entries in
    // "/b", "/a", "/a" give [("/a", 2), ("/b", 1)]. The counts cover all of `items`, not the
    // filtered list.
    val folders = items.groupingBy { it.folder }.eachCount().toList().sortedBy { it.first }
    // Same pairing for years, newest year first.
    val years = items.groupingBy { it.year }.eachCount().toList().sortedByDescending { it.first }
    val trashCount = items.count { it.trash }

    Surface(modifier = Modifier.fillMaxSize()) {
        Column(modifier = Modifier.safeDrawingPadding().padding(12.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            Text(hint, style = MaterialTheme.typography.bodySmall)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The button label shows only the last path segment of the chosen folder, e.g.
                // "/DCIM/Camera/" trims to "DCIM/Camera" and then becomes "Camera". Menu rows list
                // the full folder string with its count, and the first row resets the filter to
                // null.
                FilterMenu(
                    if (folderF != null) ctx.getString(R.string.lnk_rv_folder_x, folderF!!.trim('/').substringAfterLast('/'))
                    else ctx.getString(R.string.lnk_rv_folder),
                    listOf(ctx.getString(R.string.lnk_rv_all_folders, items.size) to null) +
                        folders.map { (f, n) -> "$f ($n)" to f }
                ) { folderF = it }
                // The first row resets the year filter to null and is followed by one row per year
                // with its count.
                FilterMenu(
                    if (yearF != null) ctx.getString(R.string.lnk_rv_year_x, yearF!!)
                    else ctx.getString(R.string.lnk_rv_year),
                    listOf(ctx.getString(R.string.lnk_rv_all_years) to null) +
                        years.map { (y, n) -> "$y ($n)" to y }
                ) { yearF = it }
                // The option values 0, 1 and 2 match the branches of the `when` that sorts
                // `shown`.
                FilterMenu(ctx.getString(R.string.lnk_rv_sort), listOf(
                    ctx.getString(R.string.lnk_rv_recent) to 0, ctx.getString(R.string.lnk_rv_oldest) to 1,
                    ctx.getString(R.string.lnk_rv_by_name) to 2), { sort = it ?: 0 })
            }
            // The filter row is shown when at least one entry is marked as trash, or while its filter is on.
            if (trashCount > 0 || onlyTrash) Row(verticalAlignment = Alignment.CenterVertically) {
                // The checkbox turns the trash-only filter on and off; the label shows how many
                // entries in all of `items` are marked as trash.
                Checkbox(checked = onlyTrash, onCheckedChange = { onlyTrash = it })
                Text(ctx.getString(R.string.lnk_rv_only_trash, trashCount), style = MaterialTheme.typography.bodySmall)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                // Adds the visible keys to the existing selection, so entries already chosen but
                // hidden by filters stay chosen.
                TextButton(onClick = { onSelection(selection + shown.map { it.key }) }) {
                    Text(ctx.getString(R.string.lnk_rv_check_shown)) }
                // Removes only the visible keys; hidden selected entries are kept.
                TextButton(onClick = { onSelection(selection - shown.map { it.key }.toSet()) }) {
                    Text(ctx.getString(R.string.lnk_rv_uncheck_shown)) }
            }
            // Arguments in order: visible count, selected visible, selected overall, total
            // entries.
            Text(ctx.getString(R.string.lnk_rv_counts, shown.size, chosenShown, chosen.size, items.size),
                style = MaterialTheme.typography.bodySmall)
            val gridState = rememberLazyGridState()
            // Columns are as many 96dp-wide cells as fit. The weight makes the grid take the
            // height left between the header rows and the button row. dragSelect receives the
            // visible list, key functions for both sides and the selection with its callback.
            LazyVerticalGrid(
                columns = GridCells.Adaptive(96.dp),
                modifier = Modifier.weight(1f).fillMaxWidth()
                    .dragSelect(gridState, shown, { it.key }, { it.key }, selection, onSelection),
                state = gridState
            ) {
                // Keying cells by entry key keeps each cell's identity when a filter or sort
                // change moves entries around.
                items(shown.size, key = { shown[it].key }) { index ->
                    val e = shown[index]
                    val on = e.key in selection
                    // `index` points into `shown`, the filtered and sorted list, not into
                    // `items`. The first argument is true as soon as anything is selected,
                    // including entries hidden by filters.
                    SelectableCell(selection.isNotEmpty(), on, { onPreview(shown, index) },
                        { onSelection(if (on) selection - e.key else selection + e.key) }) {
                        // Thumbnail fills the whole cell; the badge and name strip are drawn over
                        // it.
                        Thumbnail(e.item.baseUri, Modifier.fillMaxSize())
                        // The trash badge sits in the top-right corner of the cell.
                        if (e.trash) Text(ctx.getString(R.string.lnk_rv_trash_badge), color = Color.White,
                            style = MaterialTheme.typography.labelSmall,
                            modifier = Modifier.align(Alignment.TopEnd).background(Color(0xCC1565C0))
                                .padding(horizontal = 4.dp))
                        // The name strip runs along the bottom, with a play mark in front for
                        // video entries.
                        Text((if (e.item.isVideo) "▶ " else "") + e.item.name, color = Color.White,
                            style = MaterialTheme.typography.labelSmall, maxLines = 1,
                            modifier = Modifier.align(Alignment.BottomStart).fillMaxWidth()
                                .background(Color(0x99000000)).padding(horizontal = 4.dp))
                    }
                }
            }
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically) {
                // With a confirmation text set, the click only opens the dialog; otherwise
                // onPrimary runs at once. The list passed on is `chosen`, which may include
                // entries hidden by filters. The button is disabled while busy or with nothing
                // chosen.
                SButton(onClick = { if (primaryConfirm != null) confirm = true else onPrimary(chosen) },
                    enabled = !busy && chosen.isNotEmpty()) {
                    Text(ctx.getString(R.string.lnk_rv_btn_n, primaryLabel, chosen.size)) }
                if (secondaryLabel != null) {
                    // With `destructive`, both the count and the list passed on hold only
                    // the chosen entries marked as trash. The button stays disabled when none of
                    // them are.
                    val n = if (destructive) chosen.count { it.trash } else chosen.size
                    SOutlinedButton(onClick = { onSecondary(if (destructive) chosen.filter { it.trash } else chosen) },
                        enabled = !busy && n > 0) {
                        Text(ctx.getString(R.string.lnk_rv_btn_n, secondaryLabel, n)) }
                }
                // Closing just calls onBack and leaves the selection as it is.
                TextButton(onClick = onBack) { Text(ctx.getString(R.string.lnk_rv_close)) }
            }
        }
    }

    // Shown only while both the flag is set and a confirmation text exists. Either button clears
    // the flag; only the confirm button runs onPrimary with the currently chosen entries.
    if (confirm && primaryConfirm != null) AlertDialog(
        onDismissRequest = { confirm = false },
        confirmButton = { STextButton(onClick = { confirm = false; onPrimary(chosen) }) { Text(primaryLabel) } },
        dismissButton = { TextButton(onClick = { confirm = false }) { Text(ctx.getString(R.string.c_cancel)) } },
        title = { Text(ctx.getString(R.string.lnk_rv_confirm_title, primaryLabel, chosen.size)) },
        text = { Text(primaryConfirm) }
    )
}
