/*
 * Shows a dialog where the user picks how many days of logs to include (1 to 7) and a standard or
 * strong anonymization level, then saves the result to Downloads or shares it, both through
 * LogAnonymizer. The three remembered states drive every control. While busy is true, the slider,
 * the options, the buttons and dismissal are all blocked. The chosen work runs on the IO
 * dispatcher, and the dialog then reports through onResult and closes.
 */
package com.example.photosynthesis

import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Renders the dialog. After a save, onResult gets the message and the saved Uri, and a failed
 * share reports a message with a null Uri; onDismiss is called once either action finishes.
 */
@Composable
fun AnonymLogDialog(
    onDismiss: () -> Unit,
    onResult: (message: String, savedUri: Uri?) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Held as a Float because the Slider reads and writes floats; the dialog opens at 3 days.
    var days by remember { mutableFloatStateOf(3f) }
    var strong by remember { mutableStateOf(false) }
    // Set to true right before a save or share is launched and reset once it ends, so a second
    // action can't start while one runs.
    var busy by remember { mutableStateOf(false) }

    // toInt truncates the slider value and the clamp keeps the count in 1..7, e.g. 3f gives 3.
    // This whole number feeds the label and both actions.
    val dayCount = days.toInt().coerceIn(1, 7)

    // Back presses and taps outside are ignored while busy, so the dialog stays open until the
    // running job ends.
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        title = { Text(context.getString(R.string.anon_title)) },
        text = {
            Column(
                // Let the dialog body scroll when it is taller than the screen.
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // dayCount is used twice, once to choose the plural form and once as the format
                // argument.
                Text(
                    context.resources.getQuantityString(R.plurals.anon_days, dayCount, dayCount),
                    style = MaterialTheme.typography.titleSmall
                )
                // Five steps across 1..7 give seven stops, so the slider snaps to whole days only.
                Slider(
                    value = days,
                    onValueChange = { days = it },
                    valueRange = 1f..7f,
                    steps = 5,
                    enabled = !busy
                )
                Text(
                    context.getString(R.string.anon_level),
                    style = MaterialTheme.typography.titleSmall
                )
                // Each Triple is the strong flag and the label and hint resources for one option.
                // Tapping the row or its radio button sets strong to that flag, so exactly one
                // option shows as selected.
                listOf(
                    Triple(false, R.string.anon_std, R.string.anon_std_hint),
                    Triple(true, R.string.anon_strong, R.string.anon_strong_hint),
                ).forEach { (isStrong, labelRes, hintRes) ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clickable(enabled = !busy) { strong = isStrong },
                        verticalAlignment = Alignment.Top
                    ) {
                        RadioButton(
                            selected = strong == isStrong,
                            onClick = { strong = isStrong },
                            enabled = !busy
                        )
                        Column {
                            Text(
                                context.getString(labelRes),
                                style = MaterialTheme.typography.bodyMedium
                            )
                            Text(
                                context.getString(hintRes),
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                }
                Text(
                    context.getString(R.string.anon_warn),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.error
                )
                // A progress note appears only while a job is running.
                if (busy) {
                    Text(
                        context.getString(R.string.anon_working),
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        },
        confirmButton = {
            Column(
                horizontalAlignment = Alignment.End,
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // busy is set before the coroutine starts, so the buttons disable at once. The
                // work then runs off the main thread, and the state update and callbacks run after
                // it returns.
                Button(
                    onClick = {
                        busy = true
                        scope.launch {
                            // saveToDownloads returns a pair holding the message for the user and
                            // the Uri of the saved file.
                            val (msg, uri) = withContext(Dispatchers.IO) {
                                LogAnonymizer.saveToDownloads(context, dayCount, strong)
                            }
                            busy = false
                            onResult(msg, uri)
                            onDismiss()
                        }
                    },
                    enabled = !busy
                ) {
                    Text(context.getString(R.string.anon_save))
                }
                // The share intent is built on the IO dispatcher, then started from the
                // coroutine's own context.
                OutlinedButton(
                    onClick = {
                        busy = true
                        scope.launch {
                            try {
                                val intent = withContext(Dispatchers.IO) {
                                    LogAnonymizer.shareIntent(context, dayCount, strong)
                                }
                                context.startActivity(intent)
                                onDismiss()
                            } catch (e: Exception) {
                                onResult(
                                    context.getString(R.string.anon_share_fail, e.message ?: ""),
                                    null
                                )
                                onDismiss()
                            }
                            // busy is reset after either branch, even though onDismiss has already
                            // been called by then.
                            busy = false
                        }
                    },
                    enabled = !busy
                ) {
                    Text(context.getString(R.string.anon_share))
                }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !busy) {
                // The Close button is disabled while busy, just like outside dismissal.
                Text(context.getString(R.string.anon_close))
            }
        },
    )
}
