package com.example.photosynthesis

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Reçoit la surveillance réseau que [NasLink.registerWatch] enregistre (intent explicite
 * `com.example.photosynthesis.NETWORK_CHANGED`) et la passe à [NasLink.onNetworkEvent].
 */
class NetworkChangeReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        NasLink.onNetworkEvent(context.applicationContext)
    }
}
