/*
 * Builds Compose pieces for FAQ diagrams. DiagramFrame places a small gap above a full-width,
 * rounded, tinted panel and centres the given content in a column inside it. SizeBox draws one
 * filled square of a given side above two lines of text. DiagramSizes places
 * FaqDiagramContent.sizeBoxes() inside such a frame.
 */
package com.example.photosynthesis

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

@Composable
internal fun DiagramFrame(content: @Composable () -> Unit) {
    Spacer(Modifier.height(10.dp))
    // Background comes before padding in the modifier chain, so the tinted rounded panel also
    // covers the 12 dp inner margin around the content.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                MaterialTheme.colorScheme.surfaceVariant,
                RoundedCornerShape(10.dp)
            )
            .padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        content()
    }
}

@Composable
internal fun SizeBox(side: Int, label: String, detail: String) {
    // The fixed 96 dp width gives every SizeBox the same column width, whatever the length of its
    // label text.
    Column(
        modifier = Modifier.width(96.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The fixed 80 dp slot with bottom alignment gives squares of different sides a shared
        // floor, so their labels line up. For example, a 40 dp square sits with 40 dp of empty
        // space above it.
        Box(Modifier.height(80.dp), contentAlignment = Alignment.BottomCenter) {
            Box(
                Modifier
                    .size(side.dp)
                    .background(
                        MaterialTheme.colorScheme.primary,
                        RoundedCornerShape(6.dp)
                    )
            )
        }
        Spacer(Modifier.height(4.dp))
        Text(label, textAlign = TextAlign.Center, style = MaterialTheme.typography.labelLarge)
        Text(detail, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodySmall)
    }
}

/* ============================================================
 * РАЗМЕРЫ
 * ============================================================ */

@Composable
internal fun DiagramSizes() = DiagramFrame {
    FaqDiagramContent.sizeBoxes()
}
