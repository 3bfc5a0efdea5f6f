/*
 * Builds the FAQ diagrams as composable lambdas stored in vals, so callers reuse the same function
 * objects. Each lambda reads its labels from LocalContext and passes them to InheritLine, SizeBox
 * or DiagramBox. The lambdas share no state and can be invoked in any order.
 */
package com.example.photosynthesis

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

// Shared composable lambdas of the FAQ screen: the diagrams its answers show.
internal object FaqDiagramContent {
  /**
   * It captures nothing, so this one instance is shared by every caller.
   */
  internal val inheritLines: @Composable () -> Unit = @Composable {
    // Labels are resolved with Context.getString during composition, so they come from the
    // context's current resources.
    val context = LocalContext.current
    // The rows are emitted in the order general, DCIM, DCIM › Camera, Pictures. Their integer
    // arguments are 0, 1, 2, 1, and the flag is true only for the first two.
    InheritLine(0,
                context.getString(R.string.faq_d_general),
                context.getString(R.string.faq_d_general_n),
                true)
    InheritLine(1,
                context.getString(R.string.faq_d_dcim),
                context.getString(R.string.faq_d_dcim_n),
                true)
    // Unlike the other rows, this label is a literal, not a string resource.
    InheritLine(2,
                "DCIM › Camera",
                context.getString(R.string.faq_d_camera_n),
                false)
    InheritLine(1,
                context.getString(R.string.faq_d_pictures),
                context.getString(R.string.faq_d_pictures_n),
                false)

  }

  internal val sizeBoxes: @Composable () -> Unit = @Composable {
    val context = LocalContext.current
    // The row fills the width and spreads the three boxes evenly.
    Row(
        modifier =                              Modifier.fillMaxWidth(),
        horizontalArrangement =                              Arrangement.SpaceEvenly) {
      // The first arguments run 76, 52, 22, in descending order.
      SizeBox(76, context.getString(R.string.faq_d_original), context.getString(R.string.faq_d_original_d))
      SizeBox(52, context.getString(R.string.faq_d_reduced), context.getString(R.string.faq_d_reduced_d))
      SizeBox(22, context.getString(R.string.faq_d_thumb), context.getString(R.string.faq_d_thumb_d))
    }

  }

  /**
   * With a RowScope receiver, this lambda can only be invoked where a RowScope is available, such
   * as inside a Row's content.
   */
  internal val closeMark: @Composable RowScope.() -> Unit = @Composable {
    Text("✕")

  }

  internal val pushFlow: @Composable () -> Unit = @Composable {
    val context = LocalContext.current
    Row(
        modifier =                              Modifier,
        horizontalArrangement =                              Arrangement.Center,
        verticalAlignment =                              Alignment.CenterVertically) {
      DiagramBox(context.getString(R.string.faq_d_phone_a))
      Text(text = "  →  ", style = MaterialTheme.typography.titleMedium)
      DiagramBox("NAS")
      Text(text = "  →  ", style = MaterialTheme.typography.titleMedium)
      DiagramBox(context.getString(R.string.faq_d_tablet_b))
    }
    // The Row, Spacer and note are emitted as siblings, so the layout that invokes this lambda
    // decides how they stack.
    Spacer(modifier = Modifier.height(6.dp))
    Text(text = context.getString(R.string.faq_d_push_note), style = MaterialTheme.typography.bodySmall, textAlign = TextAlign.Center)

  }
}
