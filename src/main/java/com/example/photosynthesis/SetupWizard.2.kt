package com.example.photosynthesis

import android.content.Context
import android.content.Intent
import android.net.Uri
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

/**
 * Run a WebDAV connection test and report the result through the wizard state.
 */
private fun runConnectionTest(
    settings: AppSettings,
    context: Context,
    password: MutableState<String>,
    baseUrl: MutableState<String>,
    user: MutableState<String>,
    testOk: MutableState<Boolean>,
    testMessage: MutableState<String>,
    certPrompt: MutableState<Boolean>,
    testing: MutableState<Boolean>,
) {
    try {
        // An empty user name is replaced with "admin"; the password is passed exactly as typed.
        val dav = WebDavClient(
            baseUrl.value, user.value.ifEmpty { "admin" },
            password.value, context
        )
        // The first configured folder is fetched, or "00_INCOMING" when none is configured. If
        // this throws, none of the success assignments below run.
        dav.fetch(settings.folders.firstOrNull() ?: "00_INCOMING")

        testOk.value = true
        testMessage.value = context.getString(R.string.w1_connected)
        testing.value = false

        // Auto-derive base URL if user entered full path
        if (baseUrl.value.contains(Regex("/remote\\.php/|/dav/|/webdav/"))) {
            // The URL is rewritten only after a successful test. It is assigned directly rather
            // than through the field's onValueChange, so testOk stays true. Writing only on change
            // avoids a state write that would change nothing.
            val derived = WebDavClient.fixCredentialUrl(baseUrl.value)
            if (derived != baseUrl.value) baseUrl.value = derived
        }
    } catch (e: Exception) {
        // Falls back to toString() when the message is null, so the matching below always has a
        // string to search.
        val msg = e.message ?: e.toString()
        when {
            // Certificate problems are recognised only by a substring of the exception message. An
            // untrusted certificate is checked first, so a message naming both takes this branch.
            // Only these two branches set certPrompt; other errors leave it as it was.
            msg.contains("CERT_NOT_TRUSTED") -> {
                certPrompt.value = true
                testMessage.value = context.getString(R.string.w1_cert_untrusted)
                testOk.value = false
            }
            msg.contains("CERT_EXPIRED") -> {
                certPrompt.value = true
                testMessage.value = context.getString(R.string.w1_cert_expired_msg)
                testOk.value = false
            }
            else -> {
                // The error text is cut to 120 characters before it is shown in the status line.
                val short = msg.take(120)
                testMessage.value = context.getString(R.string.w1_unreachable, short)
                testOk.value = false
            }
        }
        // testing is cleared on both the success and failure paths. If it stayed true, the test
        // button would stay disabled.
        testing.value = false
    }
}

/**
 * Wizard state is hoisted to the caller. User, password and device name are written to settings on
 * every keystroke, but the base URL is kept only in wizard state here. Any edit to the credentials
 * resets testOk.
 */
@Composable
fun ConnectionStep(
    context: Context,
    settings: AppSettings,
    scope: CoroutineScope,
    baseUrl: MutableState<String>,
    user: MutableState<String>,
    password: MutableState<String>,
    showPassword: MutableState<Boolean>,
    testOk: MutableState<Boolean>,
    testMessage: MutableState<String>,
    testing: MutableState<Boolean>,
    certPrompt: MutableState<Boolean>,
    deviceName: MutableState<String>,
) {
    Column {
        // ── Base URL field + contextual label ─────────────────────────────────
        OutlinedTextField(
            value           = baseUrl.value,
            onValueChange   = { baseUrl.value = it; testOk.value = false },
            placeholder     = { Text(context.getString(R.string.s_base_url_ph)) },
            singleLine      = true,
            modifier        = Modifier.fillMaxWidth(),
        )
        BaseUrlLabel(context, baseUrl.value)
        if (WebDavClient.looksLikeFullPath(baseUrl.value)) {
            Text(context.getString(R.string.s_full_url_hint))
        }

        // ── Username ──────────────────────────────────────────────────────────
        OutlinedTextField(
            value           = user.value,
            onValueChange   = {
                user.value = it
                settings.user = it
                testOk.value = false
            },
            label           = { Text(context.getString(R.string.s_user)) },
            singleLine      = true,
            modifier        = Modifier.fillMaxWidth(),
        )

        // ── Password ──────────────────────────────────────────────────────────
        OutlinedTextField(
            value           = password.value,
            onValueChange   = {
                password.value = it
                settings.password = it
                settings.passwordValidated = false
                testOk.value = false
            },
            label           = {
                // An empty field after a successful test means the stored password is kept
                Text(
                    context.getString(
                        if (testOk.value && password.value.isEmpty()) R.string.w1_pwd_saved
                        else R.string.s_password
                    )
                )
            },
            visualTransformation = if (showPassword.value) VisualTransformation.None
                                   else PasswordVisualTransformation(),
            singleLine      = true,
            modifier        = Modifier.fillMaxWidth(),
            trailingIcon    = {
                TextButton(onClick = { showPassword.value = !showPassword.value }) {
                    Text(context.getString(if (showPassword.value) R.string.s_hide else R.string.s_show))
                }
            },
        )

        // ── Test connection + status  ─────────────────────────────────────────
        Button(
            onClick  = {
                testing.value = true
                testMessage.value = context.getString(R.string.s_testing)
                scope.launch {
                    // testing was already set before this launch, so the button is disabled at
                    // once and a second test cannot start while one is running.
                    runConnectionTest(settings, context, password, baseUrl, user,
                        testOk, testMessage, certPrompt, testing)
                }
            },
            enabled  = !testing.value,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(context.getString(R.string.s_test_btn))
        }

        if (testMessage.value.isNotBlank()) {
            Text(testMessage.value)
        }

        if (testOk.value) {
            Text(context.getString(R.string.w1_creds_saved))
        }

        // ── Device name ───────────────────────────────────────────────────────
        OutlinedTextField(
            value           = deviceName.value,
            onValueChange   = { v ->
                // Keep only letters, digits, spaces, dashes and underscores
                val clean = v.filter { c ->
                    c.isLetterOrDigit() || c == ' ' || c == '-' || c == '_'
                }
                deviceName.value = clean
                settings.deviceName = clean
            },
            label           = { Text(context.getString(R.string.s_device_name)) },
            supportingText  = { Text(context.getString(R.string.s_device_hint)) },
            singleLine      = true,
            modifier        = Modifier.fillMaxWidth(),
        )
    }
}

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
        for (f in folders) {
            Row(
                modifier = Modifier.fillMaxWidth().clickable {
                    // The row and the checkbox both toggle the same set. A new set is assigned
                    // each time so the state change is seen, and settings get the same set.
                    selectedFolders.value =
                        if (selectedFolders.value.contains(f)) selectedFolders.value - f
                        else selectedFolders.value + f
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
                            "android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS",
                            Uri.parse("package:" + context.packageName)
                        )
                    )
                } catch (e: Exception) {
                    try {
                        context.startActivity(Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS"))
                    } catch (e1: Exception) {
                    }
                }
            },
        ) {
            Text(context.getString(R.string.s_bg_allow))
        }
    }
}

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
    OutlinedButton(onClick = { step.intValue = step.intValue - 1 }) {
        Text(context.getString(R.string.w_back))
    }
}
