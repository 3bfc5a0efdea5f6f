/*
 * Keeps the wipe tool's state in a singleton as Compose snapshot state, so composables that read
 * these fields recompose when they change, and the values outlive any one screen; close() returns
 * step to 0 and clears the entered text, the error and the counts.
 */
package com.example.photosynthesis

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Der Zustand des Löschwerkzeugs, als eigenes Objekt außerhalb der
 * Oberfläche gehalten.
 */
object WipeState {

    /**
     * With a SupervisorJob, one failing child coroutine does not cancel the others launched in
     * this scope.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /** Der aktuelle Schritt; 0 heißt geschlossen. */
    var step by mutableIntStateOf(0)

    var allUser by mutableStateOf(false)

    var shares by mutableStateOf(false)

    /** Ob endgültig gelöscht wird. */
    var permanent by mutableStateOf(false)

    var counts by mutableStateOf<Pair<Int, Int>?>(null)
    var countsFailed by mutableStateOf(false)

    var word by mutableStateOf("")
    var pwd by mutableStateOf("")
    var err by mutableStateOf("")

    /** Der Fortschritt. */
    var progress by mutableStateOf("")
    var progNow by mutableIntStateOf(0)
    var progTotal by mutableIntStateOf(0)
    var summary by mutableStateOf("")

    fun close() {
        // The option flags and the progress fields are left as they are.
        step = 0; word = ""; pwd = ""; err = ""; counts = null
    }

}
