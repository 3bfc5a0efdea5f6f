/*
 * Opens a new SentDb on the given context and returns its reviewKept set.
 */
package com.example.photosynthesis

import android.content.Context

internal suspend fun reviewKeptSet(context: Context): Set<String> =
    SentDb(context).reviewKept()
