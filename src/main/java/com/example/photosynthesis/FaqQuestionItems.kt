/*
 * Builds the rows of a scrolling FAQ list: expandable question cards and a closing privacy card.
 * Whether a card is open is held outside it, in a shared set of question strings that the caller
 * reads to compute `open` and that a tap rewrites. An open card adds its answer and, depending on
 * its diagram kind, one of three diagrams.
 */
package com.example.photosynthesis

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// One expandable FAQ entry; tapping it adds or removes its question from the open set.
@Composable
internal fun LazyItemScope.questionItem(
    open: Boolean,
    faq: FaqItem,
    openQs: MutableState<Set<String>>
) {
    // Order matters: the top padding sits outside the border and click area, so the 6dp gap
    // between cards is not tappable, while the inner 12dp padding is.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 6.dp)
            .border(BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant), RoundedCornerShape(10.dp))
            .clickable {
                // The set is keyed by question text, so two entries with identical questions open
                // and close together. For example, with {"A"} and `open` true for "A", a tap
                // leaves {}.
                openQs.value = openQs.value.let { if (open) it - faq.question else it + faq.question }
            }
            .padding(12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                faq.question,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyLarge,
                fontWeight = FontWeight.SemiBold
            )
            Text(if (open) "−" else "+", style = MaterialTheme.typography.titleMedium)
        }
        if (open) {
            Spacer(Modifier.height(8.dp))
            Text(faq.answer, style = MaterialTheme.typography.bodyMedium)
            when (faq.diagram) {
                FaqDiagram.SIZES -> DiagramSizes()
                FaqDiagram.INHERIT -> DiagramInherit()
                FaqDiagram.PUSH -> DiagramPush()
                // NONE adds nothing below the answer.
                FaqDiagram.NONE -> Unit
            }
        }
    }
}

/**
 * The outer spacers give 16dp above and 24dp below the note card; the title comes from a string
 * resource, the body from the caller.
 */
@Composable
internal fun LazyItemScope.privacyNoteItem(context: Context, privacyNote: String) {
    Spacer(Modifier.height(16.dp))
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.secondaryContainer, RoundedCornerShape(10.dp))
            .padding(14.dp)
    ) {
        Text(
            context.getString(R.string.faq_privacy_title),
            color = MaterialTheme.colorScheme.onSecondaryContainer,
            style = MaterialTheme.typography.titleMedium
        )
        Spacer(Modifier.height(6.dp))
        Text(
            privacyNote,
            color = MaterialTheme.colorScheme.onSecondaryContainer,
            style = MaterialTheme.typography.bodyMedium
        )
    }
    Spacer(Modifier.height(24.dp))
}
