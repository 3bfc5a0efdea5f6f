package com.example.photosynthesis

import android.content.Context

/** Looks up the link of a reduced item by its media id and type. Null if there is none. */
internal suspend fun SyncEngine.resolveOriginal(context: Context, reduced: MediaItem): Triple<String, String, String>? =
    SentDb(context).findReducedByMediaId(reduced.id, reduced.isVideo)
