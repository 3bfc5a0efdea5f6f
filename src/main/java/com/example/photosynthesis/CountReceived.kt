package com.example.photosynthesis

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Anzahl der für den Empfang sichtbaren Medien. */
suspend fun SyncEngine.countReceived(context: Context): Int =
    withContext(Dispatchers.IO) { receivedItems(context).size }
