package com.example.photosynthesis

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage

/** Vignette d'un média du téléphone dans la grille de revue des liens. */
@Composable
fun Thumbnail(uri: Uri, modifier: Modifier = Modifier) {
    AsyncImage(uri, contentDescription = null, contentScale = ContentScale.Crop, modifier = modifier)
}
