/*
 * Renders a red stop button for a running sync that also serves as its progress bar, driven by the
 * step state that SyncEngine publishes. When the step has a positive total, the bar fills by the
 * share of finished items and the label shows a percentage. Otherwise a quarter-width band sweeps
 * back and forth. Below the button it shows the item index and name and, in expert mode, a linear
 * ETA formatted by formatDuration.
 */
package com.example.photosynthesis

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.BiasAlignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
fun SyncStopButton(label: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Each emitted step recomposes the bar, caption and ETA. A null step leaves only the button
    // with the sweeping band.
    val progress by SyncEngine.step.collectAsState()
    // Progres real doar când totalul e cunoscut → bara se umple; altfel bara e nedeterminată
    // (bucată pendulară).
    val frac = progress?.let { p ->
        if (p.total > 0) ((p.done - 1).coerceAtLeast(0).toFloat() / p.total).coerceIn(0f, 1f) else null
    }
    // The value runs from -1 to 1 over 1300 ms, then reverses. Used as horizontal bias, -1 puts
    // the band at the left edge and 1 at the right edge.
    val bounce = rememberInfiniteTransition(label = "sync-progress").animateFloat(
        initialValue = -1f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(1300, easing = LinearEasing), RepeatMode.Reverse),
        label = "bounce",
    )
    Column(modifier = modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Zero content padding lets the overlay boxes span the whole button width instead of an
        // inset area.
        Button(
            onClick = onClick,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(
                containerColor = MaterialTheme.colorScheme.error,
            ),
            contentPadding = PaddingValues(0.dp),
        ) {
            Box(Modifier.fillMaxWidth().height(48.dp), contentAlignment = Alignment.Center) {
                // REAL = umplere pe lățime, din stânga.
                // INDETERMINATE = bucată pendulară, de la un capăt la celălalt.
                if (frac != null) {
                    // The current item is not counted as finished. Example: done 3 of 10 gives
                    // (3-1)/10 = 0.2 of the width, and the label reads "20 %".
                    Box(Modifier.align(Alignment.CenterStart).fillMaxHeight()
                        .fillMaxWidth(frac).background(Color.White.copy(alpha = 0.28f)))
                } else {
                    Box(Modifier.align(BiasAlignment(bounce.value, 0f))
                        .fillMaxHeight().fillMaxWidth(0.25f).background(Color.White.copy(alpha = 0.28f)))
                }
                // The text comes after the overlay inside the Box, so it is drawn on top of the
                // translucent fill.
                Text(label + (if (frac != null) " · ${(frac * 100).toInt()} %" else ""))
            }
        }
        // Index + nume mereu; eta doar pe Expert.
        progress?.let { p ->
            if (p.total > 0) {
                Text(
                    "${p.done} / ${p.total} · ${p.name}",
                    modifier = Modifier.padding(top = 4.dp),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodySmall,
                )
                if (ThemeState.expert) {
                    // Eta: după ≥5 elemente și ≥20s, liniar pe ritmul măsurat.
                    val items = p.done - 1 - p.d0
                    // The clock is read only when this composable recomposes, so the ETA updates
                    // when a new step arrives, not on a timer.
                    val elapsed = System.currentTimeMillis() - p.t0
                    if (items >= 5 && elapsed >= 20_000) {
                        // Milliseconds per item since the d0 baseline are multiplied by the items
                        // left, using integer division. Example: 10 items in 60 000 ms gives 6000
                        // ms each. With 40 items left that is 240 000 ms, shown as "4 min".
                        val totalTime = elapsed / items * (p.total - p.done + 1)
                        Text(context.getString(R.string.sp_eta, formatDuration(totalTime)),
                            style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
    }
}

/** Durată scurtă, grosieră (eta nu e pe secunde): „< 1 min", „N min", „H h MM". */
private fun formatDuration(ms: Long): String {
    // Minutes are truncated, so 150 gives "2 h 30" and 65 gives "1 h 05".
    val t = (ms / 60_000).toInt()
    return when {
        t < 1 -> "< 1 min"
        t < 60 -> "$t min"
        else -> "${t / 60} h ${(t % 60).toString().padStart(2, '0')}"
    }
}
