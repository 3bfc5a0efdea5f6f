/*
 * Draws the tappable heading for one category and toggles that category's name in a caller-owned
 * set of open names. The arrow follows the separate catOpen flag the caller passes in, and
 * toggling writes a new set into the shared state so that its readers recompose.
 */
package com.example.photosynthesis

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Heading row of one collapsible category: its name, entry count and an open/closed arrow.
// Tapping it toggles the category, except while a search is running.
@Composable
internal fun LazyItemScope.categoryHeader(
    searching: Boolean,
    cat: String,
    openCats: MutableState<Set<String>>,
    inCat: List<FaqItem>,
    catOpen: Boolean,
) {
    // The top padding comes before clickable, so the 8dp gap above the box cannot be tapped, while
    // the coloured box and its inner padding can.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp)
            .clickable(enabled = !searching) { toggleCategory(cat, openCats) }
            .background(MaterialTheme.colorScheme.primaryContainer, RoundedCornerShape(10.dp))
            .padding(horizontal = 12.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f takes the spare width and pushes the arrow to the right edge; cat "Soil" with
        // three entries reads "Soil  (3)".
        Text(
            "$cat  (${inCat.size})",
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onPrimaryContainer,
            style = MaterialTheme.typography.titleMedium,
        )
        Text(
            if (catOpen) "▾" else "▸",
            color = MaterialTheme.colorScheme.onPrimaryContainer,
        )
    }
}

private fun toggleCategory(cat: String, openCats: MutableState<Set<String>>) {
    // A new set is assigned rather than changed in place; from {"A"}, toggling "A" gives an empty
    // set and toggling "B" gives {"A", "B"}.
    openCats.value = if (cat in openCats.value) openCats.value - cat
    else openCats.value + cat
}
