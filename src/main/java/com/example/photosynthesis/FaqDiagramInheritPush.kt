/*
 * Renders two FAQ diagrams, an inheritance ladder and a push flow, each wrapped in DiagramFrame,
 * with the rows and steps supplied by FaqDiagramContent. InheritLine and DiagramBox are the row
 * and box building blocks, both styled from the MaterialTheme.
 */
package com.example.photosynthesis

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

@Composable
internal fun DiagramInherit() {
    DiagramFrame {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // The lines this emits stack vertically with 6 dp between them, left-aligned.
            FaqDiagramContent.inheritLines()
        }
    }
}

@Composable
internal fun InheritLine(indent: Int, title: String, note: String, strong: Boolean) {
    // Start padding grows with depth. For example, indent 2 gives 40 dp, plus a fixed 4 dp top
    // gap.
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = (indent * 20).dp, top = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Only nested rows get the arrow marker, so an indent of 0 starts flush with the card.
        if (indent > 0) Text("↳ ", style = MaterialTheme.typography.bodyMedium)
        // weight(1f) lets the card take whatever width the arrow leaves, so cards at every depth
        // end at the same right edge.
        Column(
            modifier = Modifier
                .weight(1f)
                // Highlighted lines use the primary container colour
                .background(
                    if (strong) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surface,
                    RoundedCornerShape(8.dp)
                )
                .padding(8.dp)
        ) {
            Text(title, style = MaterialTheme.typography.labelLarge)
            Text(note, style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
internal fun DiagramPush() {
    DiagramFrame {
        // Unlike DiagramInherit there is no Column here, so the layout of the flow is left to
        // pushFlow and the frame.
        FaqDiagramContent.pushFlow()
    }
}

@Composable
internal fun DiagramBox(text: String) {
    // The background comes before the padding, so the colour also fills the padded area around the
    // centred onPrimary text.
    Box(
        modifier = Modifier
            .background(MaterialTheme.colorScheme.primary, RoundedCornerShape(8.dp))
            .padding(horizontal = 10.dp, vertical = 8.dp)
    ) {
        Text(
            text = text,
            color = MaterialTheme.colorScheme.onPrimary,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.labelLarge
        )
    }
}
