package com.example.photosynthesis

import android.content.Context

/** Items that have been received. */
fun listReceived(context: Context): List<MediaItem> = SyncEngine.receivedItems(context)
