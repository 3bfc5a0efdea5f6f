/*
 * Gives the gallery the path set from Favorites.allPaths, called with the flag true.
 */
package com.example.photosynthesis

import android.content.Context

internal suspend fun allPathsForGallery(context: Context): Set<String> =
    Favorites.allPaths(context, true)
