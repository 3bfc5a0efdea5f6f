package com.example.photosynthesis

import android.content.Context

/**
 * Clears the push-done markers. Only the database is touched;
 * nothing is deleted on the device. */
internal suspend fun resetReceived(context: Context) {
    // Makes no content resolver call, unlike removeReceived, which deletes the items.
    SentDb(context).clearPushDone()
}
