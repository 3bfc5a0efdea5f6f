package com.example.photosynthesis

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings

/**
 * Droit de supprimer vraiment les fichiers. Le réglage lui-même (un boolean) vit dans
 * [AppSettings] ; ici on regarde aussi si Android a EFFECTIVEMENT accordé le droit
 * "Accès à tous les fichiers".
 *
 * La suppression directe n'est active que si le réglage `directDelete` est activé ET que le
 * droit Android est accordé.
 */
object DeletePermission {

    /** Android 11+ : le droit d'accéder à tous les fichiers. */
    fun hasAllFilesAccess(): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Environment.isExternalStorageManager()

    /**
     * Vrai SEULEMENT si l'opt-in a été activé ET que le droit Android existe.
     */
    fun effective(context: Context): Boolean = AppSettings(context).directDelete && hasAllFilesAccess()

    /** Ouvre l'écran Android pour accorder l'accès à tous les fichiers. */
    fun openAndroidSettings(context: Context) {
        // First try the settings screen for this package only.
        try {
            // NEW_TASK is needed because context may not be an Activity.
            context.startActivity(
                Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse("package:${context.packageName}"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (_: Exception) {
            // If the per-app screen cannot be started, fall back to the general all-files list. A
            // second failure is silently ignored.
            try {
                context.startActivity(
                    Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            } catch (_: Exception) { }
        }
    }
}
