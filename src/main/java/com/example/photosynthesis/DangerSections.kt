/*
 * Builds two Compose sections for a danger settings page: one switches direct deletion on or off,
 * and one wipes all app data. DeletePermissionSection polls DeletePermission.hasAllFilesAccess()
 * and combines the result with the stored AppSettings.directDelete flag to decide what to show.
 * Enabling goes through a warning dialog with a checkbox and a countdown. If access is missing,
 * the dialog sends the user to the system settings and sets waitingGrant, so the polling loop can
 * finish the switch when access appears. ResetAppSection asks for confirmation, then calls
 * SyncScheduler.interrupt and the system data reset.
 */
package com.example.photosynthesis

import android.app.ActivityManager
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

// Экспертная страница. ЧЕСТНОСТЬ: пока доступ не выдан,
// ничего не включается с видом «готово».

@Composable
fun DeletePermissionSection() {
    val ctx = LocalContext.current
    val settings = remember { AppSettings(ctx) }
    // Starts from the stored preference, so a flag saved earlier shows up even if access has since
    // been revoked.
    var wanted by remember { mutableStateOf(settings.directDelete) }
    var hasAccess by remember { mutableStateOf(DeletePermission.hasAllFilesAccess()) }
    var waitingGrant by remember { mutableStateOf(false) }

    // Честно подхватываем результат системных настроек, когда пользователь вернётся.
    LaunchedEffect(waitingGrant) {
        // Keyed on waitingGrant, so the effect restarts whenever that flag flips, and otherwise
        // polls every 700 ms while the section stays composed; this is how a grant made in system
        // settings is noticed on return.
        while (true) {
            hasAccess = DeletePermission.hasAllFilesAccess()
            // Persists the choice only when the user came through the warning dialog, so a grant
            // obtained elsewhere does not silently switch direct deletion on.
            if (waitingGrant && hasAccess) { settings.directDelete = true; wanted = true; waitingGrant = false }
            delay(700)
        }
    }
    // Expert mode counts as on only when both the saved wish and the live access check hold;
    // either one alone still shows the safe state.
    val active = wanted && hasAccess
    var warn by remember { mutableStateOf(false) }

    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(ctx.getString(R.string.dp_title), style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.error)
        Text(
            ctx.getString(if (active) R.string.dp_state_expert else R.string.dp_state_safe),
            style = MaterialTheme.typography.labelLarge
        )
        Text(ctx.getString(R.string.dp_desc), style = MaterialTheme.typography.bodySmall)
        // The preference is saved but access is gone, so the user is told instead of being shown a
        // mode that cannot work.
        if (wanted && !hasAccess) {
            Text(ctx.getString(R.string.dp_lost), style = MaterialTheme.typography.bodySmall,
                 color = MaterialTheme.colorScheme.error)
        }
        if (!active) {
            Button(
                onClick = { warn = true },
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.error,
                    contentColor = MaterialTheme.colorScheme.onError
                )
            ) { Text(ctx.getString(R.string.dp_enable)) }
        } else {
            // Быстрый возврат на безопасную сторону, когда пользователь уже в Экспертном.
            OutlinedButton(onClick = {
                settings.directDelete = false
                wanted = false
                DeletePermission.openAndroidSettings(ctx)
            }) { Text(ctx.getString(R.string.dp_back_safe)) }
            Text(ctx.getString(R.string.dp_back_hint), style = MaterialTheme.typography.bodySmall)
        }
    }

    if (warn) {
        // These states are remembered inside the if block, so they are dropped when the dialog
        // closes and start fresh on every opening.
        var checked by remember { mutableStateOf(false) }
        var cooldown by remember { mutableIntStateOf(5) }
        // Counts 5, 4, 3, 2, 1, 0 at one step per second, so confirm can be enabled only about
        // five seconds after opening, and only once the box is ticked.
        LaunchedEffect(Unit) { while (cooldown > 0) { delay(1000); cooldown-- } }
        AlertDialog(
            onDismissRequest = { warn = false },
            title = { Text(ctx.getString(R.string.dp_warn_title)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(ctx.getString(R.string.dp_warn_text), style = MaterialTheme.typography.bodyMedium)
                    Row(verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier.clickable { checked = !checked }) {
                        Checkbox(checked, { checked = it })
                        Text(ctx.getString(R.string.dp_warn_check), style = MaterialTheme.typography.bodyMedium)
                    }
                }
            },
            confirmButton = {
                TextButton(
                    enabled = checked && cooldown == 0,
                    onClick = {
                        warn = false
                        if (DeletePermission.hasAllFilesAccess()) {
                            // Access is already present, so the choice is saved at once without
                            // leaving the app.
                            settings.directDelete = true; wanted = true
                        } else {
                            // Must be set before leaving for settings, because the restarted
                            // polling loop uses it to save directDelete once access is detected.
                            waitingGrant = true
                            DeletePermission.openAndroidSettings(ctx)
                        }
                    }
                ) {
                    // While counting, the label shows the seconds left, for example "3" two
                    // seconds after opening.
                    Text(
                        if (cooldown > 0) ctx.getString(R.string.dp_warn_wait, cooldown)
                        else ctx.getString(R.string.dp_warn_ok)
                    )
                }
            },
            dismissButton = { TextButton(onClick = { warn = false }) { Text(ctx.getString(R.string.c_cancel)) } }
        )
    }
}

/**
 * Shows a reset entry that, after confirmation, stops sync and asks Android to clear all of this
 * app's user data.
 */
@Composable
fun ResetAppSection() {
    val ctx = LocalContext.current
    var ask by remember { mutableStateOf(false) }

    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(ctx.getString(R.string.ra_title), style = MaterialTheme.typography.titleMedium,
            color = MaterialTheme.colorScheme.error)
        Text(ctx.getString(R.string.ra_desc), style = MaterialTheme.typography.bodySmall)
        OutlinedButton(onClick = { ask = true }) { Text(ctx.getString(R.string.ra_btn)) }
    }

    if (ask) {
        AlertDialog(
            onDismissRequest = { ask = false },
            title = { Text(ctx.getString(R.string.ra_confirm_title)) },
            text = { Text(ctx.getString(R.string.ra_confirm_text)) },
            confirmButton = {
                TextButton(onClick = {
                    ask = false
                    try { SyncScheduler.interrupt(ctx) } catch (e: Exception) {}
                    // Системный сброс appData, без ручного удаления папок.
                    try {
                        // clearApplicationUserData wipes the app's storage and ends its process.
                        // If the service is null or the call throws, the click does nothing
                        // further, and the sync interruption made just before it still stands.
                        ctx.getSystemService(ActivityManager::class.java)
                            ?.clearApplicationUserData()
                    } catch (e: Exception) {}
                }) { Text(ctx.getString(R.string.ra_btn)) }
            },
            dismissButton = { TextButton(onClick = { ask = false }) { Text(ctx.getString(R.string.c_cancel)) } }
        )
    }
}
