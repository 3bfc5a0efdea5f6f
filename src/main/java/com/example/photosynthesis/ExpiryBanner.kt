/*
 * Builds the expiry notice from the shared Expiry state: ExpiryBanner shows a card with a message
 * and an optional reminder dialog, and ExpiryLine shows only the end date. Both draw nothing while
 * Expiry.end is null.
 */
package com.example.photosynthesis

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/**
 * Баннер о сроке действия; если сегодня ещё не напоминали — диалог.
 */
@Composable
fun ExpiryBanner() {
    val st = Expiry.state.value
    val end = Expiry.end ?: return
    // Only "ok" hides the banner, so any state other than "over" gets the warning text.
    if (st == "ok") return

    val c = LocalContext.current
    // The "over" text takes only the date, while the warning also takes the remaining count from
    // Expiry.left.
    val msg = if (st == "over") c.getString(R.string.l10_over, Expiry.dateText(end))
              else c.getString(R.string.l10_warn, Expiry.dateText(end), Expiry.left.intValue)

    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            PhosysSays(if (st == "over") PhosysMood.ERROR else PhosysMood.PAUSED, msg)
            // Update actions appear only while AppUpdate.found holds null.
            if (AppUpdate.found.value == null) {
                AppUpdateActions()
            }
        }
    }

    // remember evaluates remindToday once while this composable stays in the composition, and both
    // closing paths call reminded before hiding the dialog.
    var ask by remember { mutableStateOf(Expiry.remindToday(c)) }
    if (ask) AlertDialog(
        onDismissRequest = { Expiry.reminded(c); ask = false },
        confirmButton = { TextButton({ Expiry.reminded(c); ask = false }) { Text(c.getString(R.string.l10_ok)) } },
        title = { Text(c.getString(R.string.l10_dialog_title)) },
        text = { Text(c.getString(R.string.l10_warn, Expiry.dateText(end), Expiry.left.intValue)) }
    )
}

/** Строка с датой окончания мелким шрифтом. */
@Composable
fun ExpiryLine() {
    // Same rule as the banner: no end date, no line.
    val end = Expiry.end ?: return
    val c = LocalContext.current
    Text(c.getString(R.string.l10_valid_until, Expiry.dateText(end)),
        style = MaterialTheme.typography.bodySmall
    )
}
