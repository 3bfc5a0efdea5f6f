/*
 * Returns the media items Favorites.applicableFromOthers finds for this context, unchanged.
 */
package com.example.photosynthesis

import android.content.Context

internal suspend fun foundFromOthers(context: Context): List<MediaItem> =
    Favorites.applicableFromOthers(context)
