package com.example.photosynthesis

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

/**
 * Permission « Accès au réseau local » (ACCESS_LOCAL_NETWORK).
 * Prise en compte seulement à partir de l'API 37 et si le système la connaît :
 * ailleurs, rien à demander, rien à bloquer.
 */
object LocalNet {
    const val PERM = "android.permission.ACCESS_LOCAL_NETWORK"

    /** Vrai si le SO (API 37+) connaît cette permission. */
    fun required(context: Context): Boolean {
        // Below API 37 this is never required, so missing() is always false there.
        if (Build.VERSION.SDK_INT < 37) return false
        return try {
            // If the OS does not define the permission, this throws and is caught, so it counts as
            // not required.
            context.packageManager.getPermissionInfo(PERM, 0)
            true
        } catch (e: Exception) {
            false
        }
    }

    /** Doit-on la demander ? Faux si inutile (SO qui ne la connaît pas). */
    fun missing(context: Context): Boolean =
        required(context) &&
            context.checkSelfPermission(PERM) != PackageManager.PERMISSION_GRANTED
}
