/*
 * Shows a Compose screen listing the files whose sending failed, loaded from SentDb through
 * loadFailures, with each file's reason, attempt count and first and last times. The list reloads
 * whenever the refresh counter changes or SyncEngine.running changes, so each action bumps refresh
 * after writing to the database. Retrying runs retryFailures in a coroutine, which either
 * re-verifies or starts a manual sync depending on BuildConfig.LAUNCH_MODE, then shows a summary
 * message. Marking a file local and clearing the list each go through a confirmation dialog that
 * writes to SentDb directly from its click handler before refreshing.
 */
package com.example.photosynthesis

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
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
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Экран «Ошибки»: текущие упавшие файлы с причиной и числом попыток.
 * Позволяет повторить отправку, пометить файл «Оставить локальным» и очистить список.
 */
@Composable
fun FailuresScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // remember keeps one SentDb instance across recompositions; a new one is created only when the
    // screen leaves composition and comes back.
    val db = remember { SentDb(ctx) }
    var failures by remember { mutableStateOf<List<SentDb.Failure>>(emptyList()) }
    // refresh is read only as an effect key; incrementing it, for example from 0 to 1, restarts
    // the LaunchedEffect and reloads the list.
    var refresh by remember { mutableIntStateOf(0) }
    var msg by remember { mutableStateOf("") }
    var confirmClear by remember { mutableStateOf(false) }
    // Holds the failure whose keep-local dialog is open; null means no dialog is shown.
    var askLocal by remember { mutableStateOf<SentDb.Failure?>(null) }
    // Keying the effect on running reloads the failures both when a sync starts and when it ends,
    // so the list catches up with a background retry.
    val running by SyncEngine.running.collectAsState()
    // Remembered so the formatter is built once; it prints day.month.year hours:minutes with the
    // device locale.
    val dtFmt = remember { SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()) }

    // Runs on first composition and on every change of refresh or running; a change during a load
    // cancels that run and starts a new one.
    LaunchedEffect(refresh, running) {
        failures = loadFailures(db)
    }

    Column(
        Modifier.fillMaxSize().safeDrawingPadding().padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { Text(ctx.getString(R.string.lnk_back)) }
            Text(ctx.getString(R.string.lnk_f_title, failures.size), style = MaterialTheme.typography.titleLarge)
        }
        Text(
            ctx.getString(R.string.lnk_f_intro),
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(8.dp))

        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // The coroutine waits for retryFailures to return before incrementing refresh, so the
            // reload sees what the retry changed; the button is disabled while the list is empty.
            SButton(
                onClick = { scope.launch { retryFailures(ctx) { msg = it }; refresh++ } },
                enabled = failures.isNotEmpty(),
            ) { Text(ctx.getString(R.string.lnk_f_retry)) }
            // Only opens the confirmation; the records are deleted in the dialog further down.
            SOutlinedButton(
                onClick = { confirmClear = true },
                enabled = failures.isNotEmpty(),
            ) { Text(ctx.getString(R.string.lnk_f_clear)) }
        }
        // msg starts empty, so this line appears only after a retry has reported.
        if (msg.isNotEmpty()) {
            Spacer(Modifier.height(6.dp))
            Text(msg, style = MaterialTheme.typography.bodyMedium)
        }
        Spacer(Modifier.height(8.dp))

        if (failures.isEmpty()) {
            Text(ctx.getString(R.string.lnk_f_none))
        } else {
            LazyColumn(
                Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Keying rows by failure id keeps each row's identity when a reload reorders or
                // removes items.
                items(failures.size, key = { failures[it].id }) { i ->
                    val f = failures[i]
                    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        Text(f.name, style = MaterialTheme.typography.titleSmall)
                        Text(ctx.getString(R.string.lnk_f_folder, f.folder),
                            style = MaterialTheme.typography.bodySmall)
                        Text(f.reason, style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.error)
                        // firstAt and lastAt are passed to Date, so they are epoch milliseconds,
                        // and both are formatted with dtFmt.
                        Text(
                            ctx.getString(R.string.lnk_f_attempts,
                                f.attempts, dtFmt.format(Date(f.firstAt)), dtFmt.format(Date(f.lastAt))),
                            style = MaterialTheme.typography.bodySmall,
                        )
                        STextButton(onClick = { askLocal = f }) {
                            Text(ctx.getString(R.string.lnk_f_keep_btn))
                        }
                    }
                }
            }
        }
    }

    // On confirm the status is set to LOCAL_ONLY before the failure record is cleared, then the
    // dialog closes and refresh reloads the list; dismissing only resets askLocal.
    askLocal?.let { f ->
        AlertDialog(
            onDismissRequest = { askLocal = null },
            confirmButton = {
                TextButton(onClick = {
                    db.setStatus(listOf(f.id), "LOCAL_ONLY")
                    db.clearFailure(f.id)
                    askLocal = null
                    refresh++
                }) { Text(ctx.getString(R.string.lnk_f_yes)) }
            },
            dismissButton = { TextButton(onClick = { askLocal = null }) { Text(ctx.getString(R.string.c_cancel)) } },
            title = { Text(ctx.getString(R.string.lnk_f_keep_title)) },
            text = { Text(ctx.getString(R.string.lnk_f_keep_text, f.name)) },
        )
    }

    // Confirming removes every failure record and bumps refresh, so the reload finds an empty list
    // and shows the no-failures text.
    if (confirmClear) {
        AlertDialog(
            onDismissRequest = { confirmClear = false },
            confirmButton = {
                TextButton(onClick = {
                    db.clearAllFailures()
                    confirmClear = false
                    refresh++
                }) { Text(ctx.getString(R.string.lnk_f_clear_btn)) }
            },
            dismissButton = { TextButton(onClick = { confirmClear = false }) { Text(ctx.getString(R.string.c_cancel)) } },
            title = { Text(ctx.getString(R.string.lnk_f_clear_title)) },
            text = { Text(ctx.getString(R.string.lnk_f_clear_text)) },
        )
    }
}

/** Повторить отправку всех упавших и сообщить итог через [setMsg]. */
private suspend fun retryFailures(ctx: Context, setMsg: (String) -> Unit) {
    // LAUNCH_MODE chooses between SyncEngine.reverify and a manual SyncEngine.run with only81 set
    // to false; either result goes to runFinishedMessage with its own fixed prefix.
    if (BuildConfig.LAUNCH_MODE) {
        val out = SyncEngine.reverify(ctx)
        setMsg(runFinishedMessage(ctx, "Повторная сверка ошибок завершена", out))
    } else {
        val out = SyncEngine.run(ctx, manual = true, only81 = false)
        setMsg(runFinishedMessage(ctx, "Повтор ошибок: отправка запущена в фоне", out))
    }
}
