/*
 * Builds the setup wizard's step screens from state that the caller owns and passes in. That state
 * is the current step, the chosen level, the folder set and the geek flag. Folder and geek choices
 * are written to AppSettings as soon as they change. The level slider only updates the shared
 * level state, and advanceStep saves it when the wizard leaves step 3. Permission results come
 * back through the caller's launcher. GeekOption also flips ThemeState.expert, which switches the
 * app's OutlinedButton to its filled expert look.
 */
package com.example.photosynthesis

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun PermissionStep(
    context: Context,
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    wizardPermissions: Array<String>,
) {
    // Results come back through the launcher's own callback, not here.
    Button(onClick = { permissionLauncher.launch(wizardPermissions) }) {
        Text(context.getString(R.string.w0_allow))
    }
}

@Composable
fun FolderStep(
    settings: AppSettings,
    folders: List<String>,
    selectedFolders: MutableState<Set<String>>,
) {
    Column {
        // Each folder gets its own row, and a folder counts as selected only while its name is in
        // the shared set, so duplicate names in the list share one checkbox state.
        for (f in folders) {
            Row(
                modifier = Modifier.fillMaxWidth().clickable {
                    // The row and the checkbox both toggle the same set. A new set is assigned
                    // each time so the state change is seen, and settings get the same set.
                    selectedFolders.value =
                        if (selectedFolders.value.contains(f)) selectedFolders.value - f
                        else selectedFolders.value + f
                    // Writing settings on every toggle means the selection is already saved before
                    // the user moves to another step.
                    settings.folders = selectedFolders.value
                },
            ) {
                Checkbox(
                    checked         = selectedFolders.value.contains(f),
                    onCheckedChange = {
                        val set = selectedFolders.value
                        selectedFolders.value = if (it) set + f else set - f
                        settings.folders = selectedFolders.value
                    },
                )
                Text(f)
            }
        }
    }
}

@Composable
fun SettingsStep(
    context: Context,
    level: MutableIntState,
    httpsOk: Boolean,
) {
    // The slider's float is truncated and clamped, then level 3 is refused without HTTPS. For
    // example, 2.9 becomes 2 and 3.0 becomes 3, and with httpsOk false that 3 is flagged tooLow
    // and stored as 2. tooLow is remembered for this composition only, so it resets when the step
    // leaves the screen.
    var tooLow by remember { mutableStateOf(false) }

    Column {
        // ── Level slider — the top level needs HTTPS ──────────────────────────
        Slider(
            value         = level.intValue.toFloat(),
            onValueChange = { v ->
                var n = v.toInt().coerceIn(0, 3)
                tooLow = n == 3 && !httpsOk
                if (tooLow) n = 2
                level.intValue = n
            },
            valueRange    = 0f..3f,
            modifier      = Modifier.fillMaxWidth(),
        )

        // ── Background work ───────────────────────────────────────────────────
        OutlinedButton(
            onClick = {
                try {
                    // This first asks for the per-app exemption. If that activity cannot be
                    // started, it falls back to the general list, and if that fails too, the click
                    // does nothing.
                    context.startActivity(
                        Intent(
                            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                            Uri.parse("package:" + context.packageName)
                        )
                    )
                } catch (e: Exception) {
                    try {
                        // This general list lets the user find the app and exempt it by hand.
                        context.startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
                    } catch (e1: Exception) {
                    }
                }
            },
        ) {
            Text(context.getString(R.string.s_bg_allow))
        }
    }
}

/**
 * Renders one choice of a radio group, where callers pass one value per option, and it shows as
 * selected when the shared flag equals that value. Picking it updates the flag, the stored setting
 * and the live theme state.
 */
@Composable
fun GeekOption(
    value: Boolean,
    label: String,
    settings: AppSettings,
    geek: MutableState<Boolean>,
) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable {
            // The row click and the radio button update the same three places so they cannot
            // disagree.
            geek.value = value
            settings.uiGeek = value
            // Setting ThemeState.expert changes every OutlinedButton drawn after this, without a
            // restart.
            ThemeState.expert = value
        },
    ) {
        RadioButton(
            selected = geek.value == value,
            onClick  = {
                geek.value = value
                settings.uiGeek = value
                ThemeState.expert = value
            },
        )
        Text(label)
    }
}

@Composable
fun WizardBackButton(
    context: Context,
    step: MutableIntState,
) {
    // Going back only decrements the step and saves nothing, so a level moved on step 3 is kept in
    // state but not stored until advancing again.
    OutlinedButton(onClick = { step.intValue = step.intValue - 1 }) {
        Text(context.getString(R.string.w_back))
    }
}
