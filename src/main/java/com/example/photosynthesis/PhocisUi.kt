/*
 * Shows a Phosys figure next to a speech bubble. A full-width row puts the 84 dp figure at the
 * start, leaves an 8 dp gap, and gives the rest of the width to a rounded bubble that holds the
 * text.
 */
package com.example.photosynthesis

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun PhosysSays(mood: PhosysMood, text: String, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Phosys(mood = mood, modifier = Modifier.width(84.dp), size = 84.dp, false)
        // Weight 1f makes the bubble fill whatever width remains after the figure and gap. Its
        // top-start corner is 4 dp while the other three are 18 dp, so the sharp corner points at
        // the figure.
        Box(
            Modifier
                .weight(1f)
                .background(
                    MaterialTheme.colorScheme.primaryContainer,
                    RoundedCornerShape(4.dp, 18.dp, 18.dp, 18.dp)
                )
                .padding(horizontal = 14.dp, vertical = 10.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // The onPrimaryContainer colour is paired with the bubble's primaryContainer
            // background.
            Text(text, color = MaterialTheme.colorScheme.onPrimaryContainer, style = MaterialTheme.typography.bodyMedium)
        }
    }
}
