/*
 * Shows the media captured on a chosen month and day across every year, grouped by year in a grid.
 * One load on the IO dispatcher fills a day-indexed map and a list of chosen day numbers, and each
 * recomposition pulls the groups for the selected month and day out of that map. Tapping a
 * thumbnail opens MediaViewer over the flattened list of all that day's items, and its action
 * closes the viewer and hands the item's id and video flag to onOpenPhoto.
 */
package com.example.photosynthesis

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Ricordi del giorno — “In questo giorno”, qualunque
 * anno. Un tap su una memoria apre il visualizzatore
 * a schermo intero.
 */
@Composable
fun MemoriesScreen(
    onBack: () -> Unit,
    onOpenPhoto: (Long, Boolean) -> Unit = { _, _ -> },
) {
    val context = LocalContext.current
    val today = remember { Calendar.getInstance() }
    // Calendar.MONTH is zero-based, so one is added to keep month in the 1–12 range the rest of
    // the screen uses.
    var month by remember { mutableIntStateOf(today.get(Calendar.MONTH) + 1) }
    var day by remember { mutableIntStateOf(today.get(Calendar.DAY_OF_MONTH)) }
    // Null means the load has not finished, which keeps the loading text separate from the
    // empty-day text.
    var byDay by remember { mutableStateOf<Map<Int, List<MediaItem>>?>(null) }
    // Holds the list shown in the viewer and the index to start at; null means the viewer is
    // closed.
    var viewer by remember { mutableStateOf<Pair<List<MediaItem>, Int>?>(null) }
    var chosen by remember { mutableStateOf<List<Int>>(emptyList()) }

    // Steps the selected day through a fixed leap year, so February 29 is reachable and boundaries
    // wrap: December 31 plus one gives month 1, day 1, and February 28 plus one gives February 29.
    // The year is then discarded.
    fun shift(delta: Int) {
        val cal = Calendar.getInstance()
        cal.set(2024, month - 1, day)
        cal.add(Calendar.DAY_OF_MONTH, delta)
        month = cal.get(Calendar.MONTH) + 1
        day = cal.get(Calendar.DAY_OF_MONTH)
    }

    // Keyed on Unit, so it runs once while the screen stays in composition. byDay is assigned
    // last, so the loading text stays up until the chosen days are also computed.
    LaunchedEffect(Unit) {
        val map = withContext(Dispatchers.IO) { MemoriesEngine.byDay(MemoriesEngine.load(context)) }
        chosen = withContext(Dispatchers.IO) { MemoriesEngine.chosenDays(context, map) }
        byDay = map
    }

    // Recomputed on every recomposition from the cached map, and an empty list while loading.
    val groups = byDay?.let { MemoriesEngine.forDay(it, month, day) } ?: emptyList()
    // Formats with the same leap year as shift, so a selected February 29 still gets a valid
    // label.
    val dayLabel = remember(month, day) {
        SimpleDateFormat("d MMMM", Locale.getDefault()).format(
            Calendar.getInstance().apply { set(2024, month - 1, day) }.time)
    }

    Column(
        modifier = Modifier.fillMaxSize().safeDrawingPadding().padding(horizontal = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            OutlinedButton(onClick = onBack) { Text(context.getString(R.string.s_back)) }
            Spacer(Modifier.width(12.dp))
            Text(context.getString(R.string.mem_title), style = MaterialTheme.typography.titleLarge)
        }
        // ‹ 13 maggio › + Oggi
        Row(verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            modifier = Modifier.padding(vertical = 6.dp)) {
            OutlinedButton(onClick = { shift(-1) }) { Text("‹") }
            Text(dayLabel, style = MaterialTheme.typography.titleMedium)
            OutlinedButton(onClick = { shift(1) }) { Text("›") }
            OutlinedButton(onClick = {
                val now = Calendar.getInstance()
                month = now.get(Calendar.MONTH) + 1; day = now.get(Calendar.DAY_OF_MONTH)
            }) { Text(context.getString(R.string.mem_today)) }
        }
        // The chosen day numbers are printed joined with commas, and the line is hidden when there
        // are none.
        if (chosen.isNotEmpty()) {
            Text(context.getString(R.string.mem_chosen, chosen.joinToString(", ")),
                style = MaterialTheme.typography.bodySmall)
        }

        if (byDay == null) Text(context.getString(R.string.gal_loading),
            modifier = Modifier.padding(top = 12.dp))
        else if (groups.isEmpty()) Text(context.getString(R.string.mem_none),
            modifier = Modifier.padding(top = 12.dp))
        else
            LazyVerticalGrid(columns = GridCells.Adaptive(110.dp),
                modifier = Modifier.fillMaxSize()) {
                // The year header's second number is thisYear minus the group's year, so a group
                // from last year shows 1.
                val thisYear = Calendar.getInstance().get(Calendar.YEAR)
                // Un unico elenco per tutti gli anni: l’indice aperto nel
                // visualizzatore è quello nell’elenco completo.
                val allDay = groups.flatMap { it.second }
                groups.forEach { (year, ms) ->
                    item(key = "y$year", span = { GridItemSpan(maxLineSpan) }) {
                        Text(context.getString(R.string.mem_year, year, thisYear - year, ms.size),
                            style = MaterialTheme.typography.titleSmall,
                            modifier = Modifier.padding(top = 10.dp, bottom = 4.dp))
                    }
                    // The key combines the video flag with the id, so a photo and a video sharing
                    // an id do not collide as grid keys.
                    items(ms, key = { "${it.isVideo}-${it.id}" }) { m ->
                        Box(Modifier.padding(2.dp).background(MaterialTheme.colorScheme.surfaceVariant)
                            .clickable { viewer = allDay to allDay.indexOf(m) },
                            contentAlignment = Alignment.BottomCenter) {
                            AsyncImage(m.uri, contentDescription = null,
                                contentScale = ContentScale.Crop,
                                modifier = Modifier.fillMaxWidth().aspectRatio(1f))
                        }
                    }
                }
            }
    }

    viewer?.let { (ms, start) ->
        MediaViewer(
            items = ms.map { ViewerItem(it.name, it.isVideo, it, null) },
            startIndex = start, onClose = { viewer = null },
            onActions = { v -> v.phone?.let {
                viewer = null; onOpenPhoto(it.id, it.isVideo) } },
        )
    }
}
