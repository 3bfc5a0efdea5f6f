package com.example.photosynthesis

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

/** Demande d'exemption des optimisations de batterie pour cette appli. */
object BatteryHelp {
    fun intent(context: Context): Intent =
        Intent(
            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            Uri.parse("package:" + context.packageName)
        )
}
