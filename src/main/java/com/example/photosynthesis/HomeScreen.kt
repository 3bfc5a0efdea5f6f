/*
 * Builds the home screen from three sources: SyncEngine's running, progress and last-result flows,
 * AppSettings values read at each recomposition, and a preferences listener that mirrors
 * nasWaiting. A shared tick counter links them. The resume button and the pause dialog bump it,
 * which recomposes HomeScreen and restarts the failure count, the withdrawal list and the
 * gone-folder proposals, since all three take it as a key. The withdrawal cards and the
 * gone-folder dialog also keep their own counters, bumped after their actions to reread their
 * lists. Navigation leaves through the open callback with a route string.
 */
package com.example.photosynthesis

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Accueil : l'état (PHOSYS), synchroniser / arrêter, pause, NAS injoignable, échecs, retraits
 * en attente, le résumé « à faire », les dossiers disparus ou renommés et les vignettes en attente.
 * [open] ouvre un écran (route de la barre ou écran secondaire).
 */
@Composable
fun HomeScreen(open: (String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val settings = remember { AppSettings(context) }
    val running by SyncEngine.running.collectAsState()
    val progress by SyncEngine.progress.collectAsState()
    val lastResult by SyncEngine.lastResult.collectAsState()
    // Shared refresh counter, passed to Withdrawals and GoneFolders as a produceState key; bumping
    // it reloads their lists and the failure count.
    val tick = remember { mutableIntStateOf(0) }
    // One status line; once set by interrupt or resume it stays until the next such action, as
    // nothing here clears it.
    val message = remember { mutableStateOf<String?>(null) }
    var pauseAsk by remember { mutableStateOf(false) }

    // Recomputed only when HomeScreen recomposes; reading tick.intValue below is what makes a
    // pause or resume recompose this screen and refresh this flag.
    val paused = settings.pausedUntil > System.currentTimeMillis()
    // The run clears or sets nasWaiting after SyncEngine.running has turned false: Home follows the setting.
    var waiting by remember { mutableStateOf(settings.nasWaiting) }
    DisposableEffect(settings) {
        // Only the nasWaiting key is mirrored; changes to other keys leave waiting untouched.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == "nasWaiting") waiting = settings.nasWaiting
        }
        // The listener only sees writes to this preferences file, so nasWaiting must be stored in
        // it for Home to follow the run.
        val prefs = context.getSharedPreferences("photosynthesis_settings", Context.MODE_PRIVATE)
        prefs.registerOnSharedPreferenceChangeListener(listener)
        // The same listener instance captured here is unregistered when the screen leaves
        // composition or settings changes.
        onDispose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }
    // Order sets priority: a running sync hides a pause, and a pause hides the NAS-unreachable
    // state; for example, paused with nasWaiting true shows PAUSED.
    val mood = when {
        running -> PhosysMood.WORKING
        paused -> PhosysMood.PAUSED
        waiting -> PhosysMood.ERROR
        else -> PhosysMood.HAPPY
    }
    // While running, the live progress text is shown; otherwise the last result, and if that is
    // blank, a line saying whether auto sync is on or off.
    val base = if (running) progress else lastResult.ifBlank { context.getString(if (settings.autoSync) R.string.h_auto_on else R.string.h_auto_off) }

    // Reread when a run starts or ends: the run records and clears the failures.
    val failures by produceState(0, tick.intValue, running) { value = sentFailureCount(context) }
    // Pair filled by pollPendingStats; only its first value is read here, for the pregen line.
    val pend = remember { mutableStateOf(0 to 0L) }
    // Keyed on Unit, so it starts once when HomeScreen enters composition and is cancelled when it
    // leaves.
    LaunchedEffect(Unit) { pollPendingStats(pend, context) }

    Column(
        Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        PhosysSays(mood, NasLink.statusText(settings, base, context = context))
        if (!SyncEngine.hasMediaPermission(context)) Text(context.getString(R.string.h_perm_denied))
        if (settings.lastAutoSync.isNotBlank()) Text(context.getString(R.string.h_last_auto, settings.lastAutoSync))
        if (running) {
            // Only a request to stop; the button swaps back to Sync now when SyncEngine.running
            // turns false.
            SyncStopButton(context.getString(R.string.h_interrupt), onClick = {
                SyncScheduler.interrupt(context)
                message.value = context.getString(R.string.h_interrupted)
            })
        } else {
            SButton(onClick = { WidgetState.syncNow(context) }, modifier = Modifier.fillMaxWidth()) {
                Text(context.getString(R.string.h_sync_now))
            }
        }
        if (paused) {
            Text(context.getString(R.string.h_paused_until,
                DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(settings.pausedUntil))))
            // Bumping tick after resume makes this screen recompose, so paused is re-evaluated and
            // the pause line disappears.
            OutlinedButton(onClick = {
                SyncScheduler.resume(context); tick.intValue++
                message.value = context.getString(R.string.h_resumed)
            }) { Text(context.getString(R.string.h_resume_btn)) }
        } else {
            OutlinedButton(onClick = { pauseAsk = true }) { Text(context.getString(R.string.h_pause_btn)) }
        }
        // The retry starts the same sync as the main button.
        if (waiting) {
            Text(context.getString(R.string.h_nas_down))
            VpnHint(onRetry = { WidgetState.syncNow(context) })
        }
        message.value?.let { Text(it) }
        if (failures > 0) OutlinedButton(onClick = { open("failures") }) {
            Text(context.getString(R.string.h_failed_n, failures))
        }
        // Shown only when the first pending-stat count is above zero.
        if (pend.value.first > 0) Text(context.getString(R.string.h_pregen, pend.value.first))
        // Given the shared tick, so a pause or resume also reloads the withdrawal list.
        Withdrawals(tick)
        TodoSummary(open)
        GoneFolders(tick)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = { open("trash") }) { Text(context.getString(R.string.h_trash)) }
            OutlinedButton(onClick = { open("review") }) { Text(context.getString(R.string.pr_title)) }
            OutlinedButton(onClick = { open("guide") }) { Text(context.getString(R.string.h_guide)) }
            OutlinedButton(onClick = { open("faq") }) { Text(context.getString(R.string.faq_title)) }
        }
    }

    // Choosing a duration closes the dialog first, then pauses and bumps tick so the paused line
    // shows at once.
    if (pauseAsk) PauseDialog(
        onPause = { minutes ->
            pauseAsk = false
            SyncScheduler.pause(context, minutes); tick.intValue++
        },
        onDismiss = { pauseAsk = false },
    )
}

/** Choix de la durée de pause (p_*). */
@Composable
private fun PauseDialog(onPause: (Int) -> Unit, onDismiss: () -> Unit) {
    val context = LocalContext.current
    var custom by remember { mutableStateOf("") }
    // Label resource paired with its duration in minutes; 1440 minutes is the 24-hour choice.
    val choices = listOf(R.string.p_30m to 30, R.string.p_1h to 60, R.string.p_3h to 180,
        R.string.p_12h to 720, R.string.p_24h to 1440)
    // No confirm button: each duration button applies its choice at once, and Cancel only closes
    // the dialog.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text(context.getString(R.string.c_cancel)) } },
        title = { Text(context.getString(R.string.p_title)) },
        text = {
            Column {
                Text(context.getString(R.string.p_text))
                for ((label, minutes) in choices) TextButton(onClick = { onPause(minutes) }) {
                    Text(context.getString(label))
                }
                // Non-digits are dropped as typed, so toIntOrNull below fails only on a value
                // above Int.MAX_VALUE, in which case the click does nothing.
                OutlinedTextField(custom, { custom = it.filter(Char::isDigit) },
                    label = { Text(context.getString(R.string.p_custom)) })
                // Disabled while empty; "0" passes through and calls onPause(0).
                TextButton(onClick = { custom.toIntOrNull()?.let(onPause) }, enabled = custom.isNotEmpty()) {
                    Text(context.getString(R.string.p_custom_btn))
                }
            }
        },
    )
}

/** Retraits en attente des dossiers reçus : les retirer d'ici ou les garder. */
@Composable
private fun Withdrawals(tick: MutableIntState) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val withdrawMsg = remember { mutableStateOf("") }
    // Local counter bumped after each action so only the withdrawal list is reread; the shared
    // tick also reloads it.
    val withdrawTick = remember { mutableIntStateOf(0) }
    // The deleter's callback ignores its two arguments and just bumps withdrawTick, so the list is
    // reread once deletion completes.
    val deleter = rememberBatchDeleter { _, _ -> withdrawTick.intValue++ }
    // Loaded off the main thread; any exception yields an empty list, which hides every withdrawal
    // card.
    val pending by produceState(emptyList<RulesSync.PendingWithdrawal>(), withdrawTick.intValue, tick.intValue) {
        value = try { withContext(Dispatchers.IO) { RulesSync.pendingWithdrawals(context) } } catch (e: Exception) { emptyList() }
    }
    for (p in pending) Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            Text(context.getString(R.string.h_wd_text, p.device, p.folder, p.items.size))
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Runs in this composable's scope, so leaving the screen cancels a removal in
                // progress.
                SButton(onClick = { scope.launch { withdrawalRemove(context, p, deleter, withdrawMsg, withdrawTick) } }) {
                    Text(context.getString(R.string.h_wd_done))
                }
                // Keeping the files only dismisses the withdrawal; the bump rereads the list so
                // the card goes away.
                SOutlinedButton(onClick = { RulesSync.dismiss(context, p); withdrawTick.intValue++ }) {
                    Text(context.getString(R.string.h_wd_cancel))
                }
            }
        }
    }
    if (withdrawMsg.value.isNotEmpty()) Text(withdrawMsg.value)
}

/** Résumé « à faire », remontré au plus toutes les cinq minutes. */
@Composable
private fun TodoSummary(open: (String) -> Unit) {
    val context = LocalContext.current
    var shown by remember { mutableStateOf(PendingActions.shouldShow()) }
    if (!shown) return
    // No keys, so the summary is computed once per entry into composition; sum stays null until
    // then and nothing is drawn.
    val sum by produceState<PendingActions.Summary?>(null) { value = PendingActions.compute(context) }
    val s = sum ?: return
    // A zero total hides the card even when shouldShow allowed it.
    if (s.total == 0) return
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            Text(context.getString(R.string.todo_title))
            if (s.ready > 0) Text(context.getString(R.string.todo_ready, s.ready))
            if (s.trashed > 0) Text(context.getString(R.string.todo_trashed, s.trashed))
            if (s.copies > 0) Text(context.getString(R.string.todo_copies, s.copies))
            if (s.failures > 0) Text(context.getString(R.string.todo_failures, s.failures))
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Both buttons stamp lastShownAt before acting, so shouldShow can hold the card
                // back on a later visit.
                Button(onClick = { PendingActions.lastShownAt = System.currentTimeMillis(); open("gallery") }) {
                    Text(context.getString(R.string.todo_see))
                }
                // Hides the card only for this composition; the stamp governs whether it returns.
                OutlinedButton(onClick = { PendingActions.lastShownAt = System.currentTimeMillis(); shown = false }) {
                    Text(context.getString(R.string.todo_later))
                }
            }
        }
    }
}

/** Dossier disparu du téléphone : renommé (choisir la cible), oublié (avec ou sans le NAS), ignoré. */
@Composable
private fun GoneFolders(tick: MutableIntState) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val settings = remember { AppSettings(context) }
    // Local counter bumped after each action so the proposals are reread and the next folder can
    // appear.
    val goneTick = remember { mutableStateOf(0) }
    val goneMsg = remember { mutableStateOf("") }
    // True while an action runs; disables the rename, delete and keep buttons so no second action
    // starts.
    val goneBusy = remember { mutableStateOf(false) }
    val goneTarget = remember { mutableStateOf("") }
    var later by remember { mutableStateOf(false) }
    var picking by remember { mutableStateOf(false) }
    // Keyed on both counters: a pause or resume on Home also rereads proposals.
    val proposals by produceState(emptyList<RenameProposals.Proposal>(), goneTick.value, tick.intValue) {
        value = RenameProposals.ready(settings)
    }
    // Placed before the early returns so the result of the last action stays visible after its
    // proposal is gone.
    if (goneMsg.value.isNotEmpty()) Text(goneMsg.value)
    // Only the first proposal is handled; the next one shows once an action bumps goneTick and the
    // list is reread.
    val g = proposals.firstOrNull() ?: return
    // Later hides the dialog for as long as GoneFolders stays in composition; the message above
    // still shows.
    if (later) return
    val choices by produceState(emptyList<String>(), g) { value = withContext(Dispatchers.IO) { folderChoices(context, g) } }
    // Each new proposal resets the target to its suggestion; an empty suggestion leaves the rename
    // button disabled until a folder is picked.
    LaunchedEffect(g) { goneTarget.value = g.suggested }
    // Marks busy and closes the picker before launching, so the buttons disable on the same frame
    // as the click.
    fun run(block: suspend () -> Unit) { goneBusy.value = true; picking = false; scope.launch { block() } }
    AlertDialog(
        onDismissRequest = { later = true },
        confirmButton = {
            STextButton(enabled = !goneBusy.value && goneTarget.value.isNotEmpty(), onClick = {
                run { applyGoneRename(context, g, goneTarget, goneMsg, goneBusy, goneTick) }
            }) { Text(context.getString(R.string.gone_rename_yes)) }
        },
        dismissButton = { TextButton(onClick = { later = true }) { Text(context.getString(R.string.gone_later)) } },
        title = { Text(context.getString(R.string.gone_title)) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                Text(context.getString(R.string.gone_text, g.old))
                // Shown only when a suggestion exists, with the found and total counts from the
                // proposal.
                if (g.suggested.isNotEmpty()) Text(context.getString(R.string.gone_suggested, g.suggested, g.found, g.total))
                TextButton(onClick = { picking = !picking }) {
                    Text(context.getString(R.string.gone_pick_title) + " : " + goneTarget.value)
                }
                // Picking a folder sets the rename target and closes the list; choices stays empty
                // until loaded off the main thread.
                if (picking) for (c in choices) TextButton(onClick = { goneTarget.value = c; picking = false }) { Text(c) }
                STextButton(enabled = !goneBusy.value, onClick = {
                    run { forgetGoneFolderDeleteOnNas(context, g, goneMsg, goneBusy, goneTick) }
                }) { Text(context.getString(R.string.gone_del_nas)) }
                STextButton(enabled = !goneBusy.value, onClick = {
                    run { forgetGoneFolderKeepOnNas(context, g, goneMsg, goneBusy, goneTick) }
                }) { Text(context.getString(R.string.gone_keep_nas)) }
                // Ignore is not blocked by busy; it records the old folder through
                // RenameProposals.ignore and rereads the proposals.
                TextButton(onClick = { RenameProposals.ignore(settings, g.old); goneTick.value += 1 }) {
                    Text(context.getString(R.string.gone_ignore))
                }
            }
        },
    )
}
