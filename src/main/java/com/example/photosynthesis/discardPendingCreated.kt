package com.example.photosynthesis

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

/** Discards the pending created items and returns the result of the discard. */
internal suspend fun discardPendingCreated(context: Context, pendingCreated: MutableState<List<Uri>>): List<Uri> =
    ReduceEngine.discard(context, pendingCreated.value)
