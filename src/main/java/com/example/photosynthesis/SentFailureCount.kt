package com.example.photosynthesis

import android.content.Context

// Failure count from SentDb; 0 when it can't be read.
internal suspend fun sentFailureCount(context: Context): Int {
    // A read failure reports 0, just like having no failures.
    return try { SentDb(context).failureCount() } catch (e: Exception) { 0 }
}
