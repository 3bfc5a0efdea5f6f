/*
 * Draws the top of the FAQ list: a back button beside the title, a single-line search field bound
 * to the caller's query state, and a notice when a search finds nothing. Each keystroke goes
 * straight into query, so the caller owns the text and decides what shown holds.
 */
package com.example.photosynthesis

import android.content.Context
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/** Header row, search field and no-match notice at the top of the FAQ list. */
@Composable
internal fun LazyItemScope.introItem(
    searching: Boolean,
    shown: List<*>,
    context: Context,
    onBack: () -> Unit,
    query: MutableState<String>,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        OutlinedButton(onClick = onBack) { Text(context.getString(R.string.faq_back)) }
        Spacer(Modifier.width(12.dp))
        Text(
            context.getString(R.string.faq_title),
            style = MaterialTheme.typography.titleLarge,
        )
    }
    Spacer(Modifier.height(8.dp))
    // Reading query.value here ties this item's recomposition to the query, so each edit redraws
    // the field.
    val q = query.value
    // remember keeps one lambda across recompositions, so the field receives the same callback
    // object each time.
    val onQuery = remember { { s: String -> query.value = s } }
    OutlinedTextField(
        value = q,
        onValueChange = onQuery,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(context.getString(R.string.faq_search)) },
        trailingIcon = {
            // Clear button only while there is something to clear.
            if (query.value.isNotEmpty()) {
                // Emptying the query also removes this button on the next recomposition, because
                // the check above then fails.
                val clearQuery = remember { { query.value = "" } }
                TextButton(onClick = clearQuery) {
                    Text(stringResource(R.string.faq_clear))
                }
            }
        },
        singleLine = true,
    )
    Spacer(Modifier.height(8.dp))
    // With searching false, an empty shown list shows no notice; only the size of shown is
    // checked, never its contents.
    if (searching && shown.isEmpty()) {
        Text(
            context.getString(R.string.faq_no_match),
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
