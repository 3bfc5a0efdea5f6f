package com.example.photosynthesis

import android.graphics.Bitmap
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext

/**
 * Renders a source-NAS photo as a real thumbnail, on demand. Videos (and anything
 * that can't decode locally) fall back to a clean placeholder with no broken
 * "can't preview" label.
 */
@Composable
fun NasThumb(parts: List<String>, isVideo: Boolean, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Keyed on parts, so a new path list restarts the load and resets to the null placeholder. A
    // null result from load leaves the placeholder showing.
    val bitmap by produceState<Bitmap?>(initialValue = null, key1 = parts) {
        value = NasThumbs.load(context, parts)
    }
    // Local copy so the null check below can smart-cast; the delegated property can't be
    // smart-cast.
    val bmp = bitmap
    // Fade the decoded thumbnail in instead of swapping the placeholder instantly — makes
    // lazy-loading visibly smooth.
    val fade by animateFloatAsState(
        targetValue = if (bmp != null) 1f else 0f,
        animationSpec = tween(220),
        label = "nas-thumb-fade",
    )
    Box(
        modifier = modifier.background(Color(0xFF444444)),
        contentAlignment = Alignment.Center,
    ) {
        // The bitmap branch comes first, so a video that decodes shows its thumbnail rather than
        // the glyph.
        when {
            bmp != null -> Image(
                bitmap = bmp.asImageBitmap(), contentDescription = null,
                modifier = Modifier.fillMaxSize().graphicsLayer { alpha = fade },
                contentScale = ContentScale.Crop,
            )
            isVideo -> Text("🎬")
            else -> { /* photo placeholder — empty tile, never an error */ }
        }
    }
}
