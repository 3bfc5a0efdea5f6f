package com.example.photosynthesis

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Bouton « Enregistrer / Annuler » des pages de réglages. [snap] garde l'instantané de
 * [SettingsSnapshot] ; [refresh] compare, [save] le reprend, [undo] le restaure.
 */
class UndoState(private val context: Context) {
    var snap by mutableStateOf(SettingsSnapshot.take(context))
    var changed by mutableStateOf(false)

    fun refresh(): Boolean {
        val c = SettingsSnapshot.changed(context, snap)
        if (c != changed) changed = c
        return c
    }

    fun save() { snap = SettingsSnapshot.take(context); changed = false }
    fun undo() { SettingsSnapshot.restore(context, snap); changed = false }
}
