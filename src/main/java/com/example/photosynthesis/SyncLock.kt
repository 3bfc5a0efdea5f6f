/*
 * Wraps Material 3 buttons so that writes are frozen while SyncEngine.running is true or
 * Expiry.over holds. Each wrapper hands its modifier to LockBox, which disables the inner button
 * and lays a tap-catching overlay over it. A tap on that overlay opens a dialog explaining why.
 */
package com.example.photosynthesis

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext

/**
 * Fixed French text, while syncLockMessage resolves a string resource through AppLocale.
 */
const val SYNC_LOCK_MESSAGE = "Synchronisation en cours : tu peux consulter, mais pas modifier. Réessaie quand elle est terminée."
fun syncLockMessage(context: Context) = AppLocale.str(context, R.string.eng_lock_message)

/**
 * Pendant une synchro (SyncEngine.running) ou une fois expiré (Expiry.over), les écritures
 * sont gelées : on grise l'action et un appui explique pourquoi au lieu de ne rien faire sans raison.
 */
@Composable
private fun LockBox(modifier: Modifier, content: @Composable (Boolean) -> Unit) {
    val context = LocalContext.current
    // collectAsState recomposes this box whenever the sync flag changes, which toggles the lock
    // without any caller involvement.
    val running by SyncEngine.running.collectAsState()
    val syncing = running || Expiry.over
    // Remembered per LockBox, so each button keeps its own dialog flag.
    var show by remember { mutableStateOf(false) }
    // propagateMinConstraints passes the box's minimum size to the button, and matchParentSize
    // makes the overlay cover exactly the button's bounds.
    Box(modifier = modifier, contentAlignment = Alignment.TopStart, propagateMinConstraints = true) {
        // Drawn before the overlay so the overlay sits on top and receives the taps.
        content(syncing)
        if (syncing) {
            // Calque cliquable par-dessus le bouton grisé : un appui ouvre l'explication.
            Box(
                Modifier.matchParentSize().clickable { show = true }
            )
        }
    }
    // Both dismissal and OK reset show. Title and text switch to the expiry wording whenever
    // Expiry.over is true, even during a sync.
    if (show) {
        AlertDialog(
            onDismissRequest = { show = false },
            confirmButton = { TextButton(onClick = { show = false }) { Text(context.getString(R.string.eng_ok)) } },
            title = { Text(context.getString(if (Expiry.over) R.string.l10_locked_title else R.string.eng_lock_title)) },
            text = { Text(context.getString(if (Expiry.over) R.string.l10_locked_text else R.string.eng_lock_text)) },
        )
    }
}

@Composable
fun SButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) {
    // The button is disabled if either the caller or the lock disables it. For example,
    // enabled=true with syncing=true gives false.
    LockBox(modifier) { syncing ->
        Button(onClick = onClick, enabled = enabled && !syncing, content = content)
    }
}

@Composable
fun SOutlinedButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) {
    // Same lock wiring as SButton, with an outlined button.
    LockBox(modifier) { syncing ->
        OutlinedButton(onClick = onClick, enabled = enabled && !syncing, content = content)
    }
}

@Composable
fun STextButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) {
    // Same lock wiring, with a text button.
    LockBox(modifier) { syncing ->
        TextButton(onClick = onClick, enabled = enabled && !syncing, content = content)
    }
}
