/*
 * Routes widget button broadcasts by intent action to WidgetState's toggle or immediate sync and
 * ignores any other action.
 */
package com.example.photosynthesis

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Die Schaltflächen der Widgets: Pause/Fortsetzen und Sicherung von Hand. */
class WidgetActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            WidgetState.ACTION_TOGGLE -> WidgetState.toggle(context)
            WidgetState.ACTION_SYNC -> WidgetState.syncNow(context)
        }
    }
}
