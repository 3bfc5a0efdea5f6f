/*
 * Shows photo candidates from a chosen period, grouped by folder, and lets the user act on one
 * folder at a time. PeriodReview.compute loads the full list whenever the reload counter changes.
 * The list is then narrowed by a day range and an optional hour window, and keys in the deferred
 * set are removed. The remaining candidates become one button per leaf, and each button opens
 * NasReviewDialog with that folder's keys preselected. Delete and keep remove the picked keys from
 * all locally, while Refresh clears deferred and message and increments reload to recompute.
 */
package com.example.photosynthesis

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DateRangePicker
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDateRangePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import kotlinx.coroutines.launch

// при автосинхронизации просит скорый запуск; возвращает текст о том, когда она пройдёт
internal fun wakeText(context: Context): String =
    if (AppSettings(context).autoSync) {
        SyncScheduler.requestSoon(context)
        context.getString(R.string.gal_when_minute)
    } else {
        context.getString(R.string.gal_when_next_sync)
    }

/**
 * Обзор фото за период: кандидаты группируются по папкам, решение по каждой папке
 * принимает пользователь в NasReviewDialog; невыбранные фото можно отложить до
 * обновления списка.
 */
@Composable
fun PeriodReviewScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered so one SentDb instance is reused across recompositions and handed to both
    // trashOnNas and keep.
    val db = remember { SentDb(context) }
    val zone = remember { ZoneId.systemDefault() }
    val fmt = remember { DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM) }

    // Null means loading: it drives the progress indicator and keeps the refresh button disabled
    // until compute returns.
    var all by remember { mutableStateOf<List<PeriodReview.Cand>?>(null) }
    var error by remember { mutableStateOf("") }
    // Key of the LaunchedEffect below; any increment restarts loading.
    var reload by remember { mutableIntStateOf(0) }

    var from by remember { mutableStateOf(LocalDate.now()) }
    var to by remember { mutableStateOf(LocalDate.now()) }
    var useHours by remember { mutableStateOf(false) }
    var hFrom by remember { mutableStateOf("00:00") }
    var hTo by remember { mutableStateOf("23:59") }
    var showCal by remember { mutableStateOf(false) }
    var folder by remember { mutableStateOf<String?>(null) }
    // Keys chosen in the open dialog; emptied on dismiss, close and after every delete or keep.
    var sel by remember { mutableStateOf<Set<String>>(emptySet()) }
    // ключи фото, отложенных до обновления списка
    var deferred by remember { mutableStateOf<Set<String>>(emptySet()) }
    var message by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }

    // Pads to five characters with leading zeros so "9:30" becomes "09:30" before ISO parsing;
    // text such as "930" becomes "00930", fails, and yields null.
    fun parseTime(s: String): LocalTime? = try {
        LocalTime.parse(s.trim().padStart(5, '0'))
    } catch (e: Exception) {
        null
    }

    // Runs on first composition and again on each reload change; clearing all first makes the
    // screen fall back to the loading state while compute runs.
    LaunchedEffect(reload) {
        all = null
        val r = PeriodReview.compute(context)
        error = r.error
        all = r.list
    }

    val timeFrom = if (useHours) parseTime(hFrom) else null
    val timeTo = if (useHours) parseTime(hTo) else null
    // Equal times are accepted, but an end before the start is rejected, e.g. from 18:00 to 09:00;
    // any unparsable field also sets the flag.
    val hoursBad = useHours && (timeFrom == null || timeTo == null || timeTo!!.isBefore(timeFrom))

    val list = all
    // Keyed on the raw hour strings rather than timeFrom and timeTo, which are derived from them,
    // so edits to either field refilter.
    val filtered = remember(list, from, to, useHours, hFrom, hTo) {
        (list ?: emptyList()).filter { c ->
            val zdt = Instant.ofEpochMilli(c.whenMs).atZone(zone)
            // The day is taken in the system zone, and both ends of the range are inclusive.
            val day = zdt.toLocalDate()
            // Because && binds tighter than ||, the hour check is only reached when hours are on
            // and valid, so both times are parsed there; with bad hours only the day range
            // applies.
            day >= from && day <= to &&
                (!useHours || hoursBad ||
                    !zdt.toLocalTime().isBefore(timeFrom!!) && !zdt.toLocalTime().isAfter(timeTo!!))
        }
    }
    // Recomputed on every composition, so a change to deferred takes effect without being a
    // remember key.
    val fresh = filtered.filter { it.key !in deferred }

    Column(
        Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .padding(16.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { Text(context.getString(R.string.rev_back)) }
            Text(context.getString(R.string.pr_title), style = MaterialTheme.typography.titleLarge)
        }
        Text(context.getString(R.string.pr_intro), style = MaterialTheme.typography.bodyMedium)
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Today and Yesterday set a one-day range with from equal to to.
            OutlinedButton(onClick = { from = LocalDate.now(); to = from }) {
                Text(context.getString(R.string.pr_today))
            }
            OutlinedButton(onClick = { from = LocalDate.now().minusDays(1); to = from }) {
                Text(context.getString(R.string.pr_yesterday))
            }
            // Seven days inclusive: today and the six days before it.
            OutlinedButton(onClick = { to = LocalDate.now(); from = to.minusDays(6) }) {
                Text(context.getString(R.string.pr_7days))
            }
            OutlinedButton(onClick = { showCal = true }) {
                Text(context.getString(R.string.pr_calendar))
            }
        }
        // A single date is shown when the range is one day, otherwise both ends.
        Text(
            if (from == to) context.getString(R.string.pr_period_one, from.format(fmt))
            else context.getString(R.string.pr_period_range, from.format(fmt), to.format(fmt)),
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.titleMedium,
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(checked = useHours, onCheckedChange = { useHours = it })
            Text(context.getString(R.string.pr_hours), style = MaterialTheme.typography.bodyMedium)
        }
        if (useHours) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                OutlinedTextField(
                    value = hFrom, onValueChange = { hFrom = it }, singleLine = true,
                    label = { Text(context.getString(R.string.pr_from)) },
                    modifier = Modifier.weight(1f),
                )
                OutlinedTextField(
                    value = hTo, onValueChange = { hTo = it }, singleLine = true,
                    label = { Text(context.getString(R.string.pr_to)) },
                    modifier = Modifier.weight(1f),
                )
            }
            if (hoursBad) {
                Text(context.getString(R.string.pr_hours_bad), color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall)
            }
        }

        HorizontalDivider()

        // Holds the text returned by wake after a delete or keep, and is cleared by Refresh.
        if (message.isNotEmpty()) {
            Text(message, style = MaterialTheme.typography.bodyMedium)
        }
        when {
            // Order matters: loading hides everything else, a load error wins over hour errors,
            // and the empty-list text appears only when nothing else applies.
            all == null -> {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                Text(context.getString(R.string.pr_loading), style = MaterialTheme.typography.bodySmall)
            }
            error.isNotEmpty() -> {
                Text(error, color = MaterialTheme.colorScheme.error)
            }
            hoursBad -> Unit                       // ошибка часов уже показана выше
            fresh.isEmpty() -> {
                Text(context.getString(R.string.pr_none), style = MaterialTheme.typography.bodyMedium)
            }
            else -> {
                // One entry per leaf, ordered case-insensitively by comparing lowercase names.
                val folders = fresh.groupBy { it.leaf }.toList().sortedBy { it.first.lowercase() }
                Text(
                    context.getString(R.string.pr_found, fresh.size, folders.size),
                    style = MaterialTheme.typography.bodyMedium,
                )
                for ((leaf, items) in folders) {
                    // Preselects every key of the folder before opening it, so the dialog starts
                    // with all photos chosen.
                    OutlinedButton(
                        onClick = {
                            sel = items.map { it.key }.toSet()
                            folder = leaf
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text(
                            context.getString(R.string.pr_folder_btn, leaf, items.size),
                            maxLines = 1,
                        )
                    }
                }
            }
        }

        Text(context.getString(R.string.pr_note), style = MaterialTheme.typography.bodySmall)
        // Disabled while loading or while a keep is running; it also restores deferred photos,
        // since deferral lasts only until the list is reloaded.
        OutlinedButton(
            enabled = all != null && !busy,
            onClick = { deferred = emptySet(); message = ""; reload++ },
        ) { Text(context.getString(R.string.pr_refresh)) }
    }

    if (showCal) {
        // Created inside the if, so the picker state is discarded on close and every opening
        // starts with no selection.
        val range = rememberDateRangePickerState()
        DatePickerDialog(
            onDismissRequest = { showCal = false },
            confirmButton = {
                TextButton(
                    enabled = range.selectedStartDateMillis != null,
                    onClick = {
                        val s = range.selectedStartDateMillis
                        if (s != null) {
                            // When only a start day is picked, the range collapses to that single
                            // day.
                            val e = range.selectedEndDateMillis ?: s
                            // пикер выдаёт полночь UTC → день берём в UTC
                            from = Instant.ofEpochMilli(s).atZone(ZoneOffset.UTC).toLocalDate()
                            to = Instant.ofEpochMilli(e).atZone(ZoneOffset.UTC).toLocalDate()
                            showCal = false
                        }
                    },
                ) { Text(context.getString(R.string.pr_ok)) }
            },
            dismissButton = {
                TextButton(onClick = { showCal = false }) { Text(context.getString(R.string.gal_cancel)) }
            },
        ) { DateRangePicker(state = range, modifier = Modifier.height(500.dp)) }
    }

    // Items come from fresh, so deleted, kept or deferred photos drop out of the open dialog on
    // the next recomposition.
    folder?.let { leaf ->
        val items = fresh.filter { it.leaf == leaf }
        if (items.isEmpty()) {
            // Once the folder has no fresh items left, the dialog is closed from an effect instead
            // of during composition.
            LaunchedEffect(Unit) { folder = null }
        } else {
            // alreadyDone counts photos in the period that are hidden by deferral, i.e. filtered
            // minus fresh.
            NasReviewDialog(
                leafName = leaf,
                onDismiss = { folder = null; sel = emptySet() },
                items = items.map { it.leaf to it.name },
                totalToOffer = fresh.size,
                alreadyDone = filtered.size - fresh.size,
                selected = sel,
                busy = busy,
                onToggle = { k -> sel = if (k in sel) sel - k else sel + k },
                onSelectAll = { on -> sel = if (on) items.map { it.key }.toSet() else emptySet() },
                onTrashOnNas = {
                    val picked = items.filter { it.key in sel }
                    scope.launch {
                        // After deletion the picked keys are removed from all, which in turn
                        // shrinks filtered, fresh and the dialog's items.
                        PeriodReview.trashOnNas(context, db, picked)
                        // The safe call leaves all null if a reload has started meanwhile.
                        all = all?.filter { c -> picked.none { it.key == c.key } }
                        sel = emptySet()
                        message = wakeText(context)
                    }
                },
                onKeepAndRestart = {
                    val picked = items.filter { it.key in sel }
                    busy = true
                    scope.launch {
                        // busy was set before launch, so the dialog and Refresh stay disabled
                        // until the finally block clears it, even when keep throws.
                        try {
                            PeriodReview.keep(context, db, picked)
                            // Same local removal as after deletion, so kept photos disappear
                            // without a full reload.
                            all = all?.filter { c -> picked.none { it.key == c.key } }
                            sel = emptySet()
                            message = wakeText(context)
                        } finally {
                            busy = false
                        }
                    }
                },
                // невыбранные фото папки скрываются до обновления списка
                onDefer = {
                    deferred = deferred + items.filter { it.key !in sel }.map { it.key }
                },
                onClose = { folder = null; sel = emptySet() },
            )
        }
    }
}
