/*
 * Renders an error-colored card with a message and a button that calls VpnHelper.open, adding a
 * retry button only when the caller supplies a callback.
 */
package com.example.photosynthesis

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

@Composable
fun VpnHint(onRetry: (() -> Unit)?) {
    val ctx: Context = LocalContext.current
    // The 8dp vertical padding lies outside the rounded background and the 12dp padding inside it,
    // because modifiers apply in order.
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)
            .background(MaterialTheme.colorScheme.errorContainer, RoundedCornerShape(10.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(ctx.getString(R.string.eng_vpn_unreachable),
            color = MaterialTheme.colorScheme.onErrorContainer, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // remember keyed on ctx reuses one click lambda across recompositions, rebuilding it
            // only when the context changes; the inner braces are the lambda itself.
            Button(onClick = remember(ctx) { { VpnHelper.open(ctx) } }) {
                Text(ctx.getString(R.string.eng_vpn_open))
            }
            // A null onRetry leaves the open button alone in the row.
            if (onRetry != null) OutlinedButton(onClick = onRetry) { Text(ctx.getString(R.string.eng_retry)) }
        }
    }
}
