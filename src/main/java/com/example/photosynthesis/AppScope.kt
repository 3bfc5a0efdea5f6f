package com.example.photosynthesis

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Scope de coroutines partagé par l'application, sur le thread principal.
 */
object AppScope {
    /**
     * With SupervisorJob, a failing child cancels neither its siblings nor the scope.
     */
    val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
}
