/*
 * Shows one day of RunLog entries at a time, with level filter buttons, a text search and a toggle
 * for HEAD lines. RunLog.days gives the list of day keys, and dayIdx picks one. The entries for
 * that day are loaded off the main thread and then filtered in memory. The filtered list feeds the
 * row list, while the full list feeds the counts on the filter buttons and the shown/total line.
 * The refresh counter tick only forces a reload, and it also sends the list back to the top.
 */
package com.example.photosynthesis

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Prohlížeč záznamů RunLog po dnech, s filtrem podle úrovně a hledáním. */
@Composable
fun LogScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current

    // Dostupné dny logu.
    val days = remember { RunLog.days(ctx) }
    // Index into days, starting at 0; the arrow buttons keep it between 0 and days.lastIndex, and
    // when days is empty both arrows stay disabled and day becomes null.
    var dayIdx by remember { mutableIntStateOf(0) }
    var level by remember { mutableStateOf("ALL") }     // ALL / WARN / ERROR
    var query by remember { mutableStateOf("") }
    // Carries no data of its own: bumping it changes a key of produceState and LaunchedEffect,
    // which re-runs the load and the scroll reset.
    var tick by remember { mutableIntStateOf(0) }
    // When true, HEAD entries may appear, but only under the ALL filter with an empty query.
    var head by remember { mutableStateOf(false) }

    // produceState vynutí přenačtení, když se změní klíč — tedy při změně dne nebo po obnovení.
    val day = days.getOrNull(dayIdx)
    // The producer restarts whenever day or tick changes and runs loadEntries on Dispatchers.IO,
    // so the UI thread never waits on the read; until the first load finishes the list is empty.
    val entries by produceState(initialValue = emptyList<RunLog.Entry>(), day, tick) {
        value = withContext(Dispatchers.IO) { loadEntries(day, ctx) }
    }

    // The list is recomputed only when entries, level, query or head change. The query is trimmed
    // and lowercased, so "  Foo " matches "foo" anywhere in an entry's lowercased text.
    val filtered = remember(entries, level, query, head) {
        val q = query.trim().lowercase(Locale.getDefault())
        entries.filter { e ->
            (when {
                // A HEAD entry skips the level and query rules below. For example, with head on,
                // level ALL and query "x", every HEAD line is hidden even though the query clause
                // lets HEAD pass.
                e.level == "HEAD" -> head && level == "ALL" && q.isEmpty()
                // The WARN filter also keeps ERROR entries, so its result is a superset of the
                // ERROR filter's.
                level == "WARN"  -> e.level == "WARN" || e.level == "ERROR"
                level == "ERROR" -> e.level == "ERROR"
                else             -> true
            }) && (q.isEmpty() || e.level == "HEAD" || e.text.lowercase(Locale.getDefault()).contains(q))
        }
    }

    // Počty varování a chyb pro tlačítka filtru.
    val warns = entries.count { it.level == "WARN" }
    val errs  = entries.count { it.level == "ERROR" }

    // Barva varování podle toho, zda je pozadí tmavé.
    val dark = MaterialTheme.colorScheme.background.luminance() < 0.5f
    val warnColor = Color(if (dark) 0xFFFFB74D else 0xFF9A5B00)
    val errColor = MaterialTheme.colorScheme.error
    val infoColor = MaterialTheme.colorScheme.onSurfaceVariant

    val listState = rememberLazyListState()
    // Nový den, filtr nebo obnovení = na začátek.
    LaunchedEffect(day, level, tick, filtered.isNotEmpty()) {
        // Query and head are not keys, so typing or toggling HEAD keeps the scroll position unless
        // the result flips from empty to non-empty; that flip also covers a load that arrives
        // after a day change.
        if (filtered.isNotEmpty()) listState.scrollToItem(0)
    }

    // Computed once for the life of this composition, in the same yyyy-MM-dd form the day keys
    // must have for dayLabel to mark today.
    val todayKey = remember {
        SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
    }

    Column(
        Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .padding(horizontal = 12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedButton(onClick = onBack) { Text(ctx.getString(R.string.lnk_back)) }
            Text(ctx.getString(R.string.lnk_l_title), style = MaterialTheme.typography.headlineSmall)
        }

        // ---- Výběr dne ----
        Row(verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The left arrow moves to a higher index in days and the right arrow to a lower one;
            // each is disabled at its end of the list.
            OutlinedButton(
                onClick = { dayIdx += 1 }, enabled = dayIdx < days.lastIndex,
                content = { Text("◀") }
            )
            Text(
                dayLabel(ctx, todayKey, day),
                modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleMedium
            )
            OutlinedButton(
                onClick = { dayIdx -= 1 }, enabled = dayIdx > 0,
                content = { Text("▶") }
            )
        }

        // ---- Filtr podle úrovně ----
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            for ((k, label) in listOf(
                "ALL" to ctx.getString(R.string.lnk_l_all),
                "WARN" to ctx.getString(R.string.lnk_l_warns, warns),
                "ERROR" to ctx.getString(R.string.lnk_l_errors, errs)
            )) {
                // The selected level is drawn as a filled Button and the other levels as outlined
                // buttons; both kinds set level to their key.
                if (level == k) Button(onClick = { level = k }) { Text(label, maxLines = 1) }
                else OutlinedButton(onClick = { level = k }) { Text(label, maxLines = 1) }
            }
        }

        OutlinedTextField(
            value = query, onValueChange = { query = it },
            label = { Text(ctx.getString(R.string.lnk_l_search)) },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true
        )

        // HEAD lines are left out of both counts. For example, 3 HEAD lines plus 40 records, with
        // 5 records passing the filter, give the arguments 5 and 40.
        val shownCount = filtered.count { it.level != "HEAD" }
        val totalCount = entries.count { it.level != "HEAD" }
        Text(ctx.getString(R.string.lnk_l_shown, shownCount, totalCount),
            style = MaterialTheme.typography.bodySmall)

        if (filtered.isEmpty()) {
            // The checks run in order: no day at all, then a day that is empty under default
            // filters (this also covers a day holding only hidden HEAD lines), and otherwise the
            // filters hide everything.
            val hint = when {
                day == null -> ctx.getString(R.string.lnk_l_empty_none)
                level == "ALL" && query.isBlank() -> ctx.getString(R.string.lnk_l_empty_day)
                else -> ctx.getString(R.string.lnk_l_empty_filter)
            }
            Text(hint, style = MaterialTheme.typography.bodyMedium)
        }

        LazyColumn(
            Modifier
                .weight(1f)
                .fillMaxWidth(),
            state = listState
        ) {
            // Rows are keyed by position only, so any change to filtered re-binds rows by index.
            items(filtered.size) { i ->
                val e = filtered[i]
                val baseCol = when (e.level) {
                    "ERROR" -> errColor
                    "WARN" -> warnColor
                    else -> infoColor
                }
                // Only WARN and ERROR rows get a background, which is their level colour at 12%
                // alpha; other levels keep the default background.
                val bg = if (e.level == "ERROR" || e.level == "WARN") {
                    Modifier.background(baseCol.copy(alpha = 0.12f))
                } else Modifier
                // Řádek oddělovače (začíná „── “) se píše tučně.
                val isSep = e.text.startsWith("── ")
                val anno = buildAnnotatedString {
                    // HEAD entries are shown as "# text" in the muted colour, with no time or
                    // level column.
                    if (e.level == "HEAD") {
                        withStyle(SpanStyle(color = infoColor)) {
                            append("# ${e.text}")
                        }
                    } else {
                        withStyle(SpanStyle(color = infoColor)) {
                            append("${e.time} ")
                        }
                        withStyle(SpanStyle(color = baseCol, fontWeight = FontWeight.Bold)) {
                            // padEnd(5) widens "INFO" and "WARN" to the width of "ERROR", so in
                            // the monospace font the message text starts in the same column on
                            // every row.
                            append("${e.level.padEnd(5)} ")
                        }
                        // INFO text uses the normal foreground colour; any other level keeps its
                        // level colour, and levels other than WARN and ERROR fall back to the
                        // muted info colour.
                        withStyle(
                            SpanStyle(
                                color = if (e.level == "INFO") MaterialTheme.colorScheme.onBackground else baseCol,
                                fontWeight = if (isSep) FontWeight.Bold else FontWeight.Normal
                            )
                        ) { append(e.text) }
                    }
                }
                Text(
                    anno,
                    modifier = Modifier
                        .fillMaxWidth()
                        .then(bg)
                        .padding(horizontal = 4.dp, vertical = 2.dp),
                    fontSize = 11.sp,
                    fontFamily = FontFamily.Monospace,
                    lineHeight = 15.sp
                )
            }
        }

        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
            // Incrementing tick reloads the current day and, through the LaunchedEffect key,
            // scrolls back to the top.
            TextButton(onClick = { tick += 1 }) {
                Text(ctx.getString(R.string.lnk_l_refresh))
            }
            TextButton(onClick = { head = !head }) {
                Text(ctx.getString(if (head) R.string.lnk_l_hide_head else R.string.lnk_l_show_head))
            }
        }
    }
}

// ----- Pomocné funkce -----

/** Popisek dne ve tvaru "dd.MM.yyyy", u dneška s doplněnou značkou. */
private fun dayLabel(ctx: Context, today: String, day: String?): String {
    // Outside the null case, day must be at least 10 characters long in yyyy-MM-dd form.
    // Characters 0–3, 5–6 and 8–9 are put back together as day.month.year, and a shorter string
    // throws StringIndexOutOfBoundsException.
    if (day == null) return ctx.getString(R.string.lnk_l_none)
    // day je "yyyy-MM-dd" → převod na "dd.MM.yyyy".
    val dd = day.substring(8, 10)
    val mm = day.substring(5, 7)
    val yy = day.substring(0, 4)
    // Only an exact string match with the today key adds the today marker.
    val suffix = if (day == today) " ${ctx.getString(R.string.lnk_l_today)}" else ""
    return "$dd.$mm.$yy$suffix"
}
