/*
 * Loads the wizard's folder list, and any exception yields an empty list.
 */
package com.example.photosynthesis

import android.content.Context

suspend fun loadSetupWizardFolders(context: Context): List<String> {
    return try {
        SyncEngine.listFolders(context)
    } catch (e: Exception) {
        emptyList()
    }
}
