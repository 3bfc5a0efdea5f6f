/*
 * Shows two app-wide dialogs driven by shared holders: one about app updates (UpdateNotify,
 * AppUpdate) and one for a pending Labo message. Each dialog appears only when its holder says so,
 * and closing it writes back to that holder, which is what hides it. Both can be on screen at the
 * same time.
 */
package com.example.photosynthesis

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

@Composable
fun LaboHosts() {
    UpdateNewsHost()
    LaboMessageHost()
}

@Composable
private fun UpdateNewsHost() {
    // Returning early composes nothing, and the only way the dialog closes is by setting this flag
    // back to false.
    if (!UpdateNotify.show.value) return
    val ctx = LocalContext.current
    val found = AppUpdate.found.value
    // One closer serves an outside tap, the Later button and the Now button, so the flag is
    // cleared before any download starts.
    val dismiss = { UpdateNotify.show.value = false }
    AlertDialog(
        onDismissRequest = dismiss,
        confirmButton = {
            if (found != null) TextButton(onClick = {
                dismiss()
                AppUpdate.download(ctx)
            }) { Text(ctx.getString(R.string.l5_news_now)) }
        },
        dismissButton = {
            TextButton(onClick = dismiss) { Text(ctx.getString(R.string.l5_news_later)) }
        },
        title = {
            Text(
                if (found != null) ctx.getString(R.string.l5_news_title, found.first)
                else ctx.getString(R.string.l5_news_title_none)
            )
        },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 420.dp)
                    .verticalScroll(rememberScrollState())
            ) {
                // With an update found, the title formats its first component and the Now button
                // appears.
                if (found != null) PhosysSays(PhosysMood.HAPPY, ctx.getString(R.string.l5_news_phosys))
                Text(
                    when {
                        // Checks run in order: with no update found, state "check" means searching
                        // and anything else means up to date. With an update, non-blank news is
                        // shown, otherwise a fallback text.
                        found == null && AppUpdate.state.value == "check" ->
                            ctx.getString(R.string.l5_news_searching)
                        found == null -> ctx.getString(R.string.l5_news_uptodate)
                        AppUpdate.news.value.isNotBlank() -> AppUpdate.news.value
                        else -> ctx.getString(R.string.l5_news_empty)
                    }
                )
            }
        }
    )
}

@Composable
private fun LaboMessageHost() {
    // A null message composes no dialog.
    val m = Labo.message.value ?: return
    val ctx = LocalContext.current
    // The message id is marked seen with the application context before the message is cleared,
    // and tapping outside or OK both run this.
    val close = {
        Labo.markSeen(ctx.applicationContext, m.id)
        Labo.message.value = null
    }
    AlertDialog(
        onDismissRequest = close,
        confirmButton = { TextButton(onClick = close) { Text(ctx.getString(R.string.l5_msg_ok)) } },
        text = { PhosysSays(PhosysMood.HAPPY, m.text) }
    )
}
