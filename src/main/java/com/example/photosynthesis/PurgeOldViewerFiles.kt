package com.example.photosynthesis

import android.content.Context

/** Deletes old files the viewer saved. */
internal suspend fun purgeOldViewerFiles(context: Context) {
    // Which files count as old is decided inside ViewerLoader.purgeOld.
    ViewerLoader.purgeOld(context)
}
