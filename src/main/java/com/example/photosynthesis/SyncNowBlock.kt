package com.example.photosynthesis

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation

// The suspend lambda that runs a sync pass and reports progress.
internal class SyncNowBlock(
    private val context: Context,
    private val respectPause: Boolean,
    private val ignoreConditions: Boolean,
    private val minAgeSeconds: Long,
    private val onProgress: (String) -> Unit,
    continuation: Continuation<Any?>?
) : suspend (CoroutineScope) -> String {

    // Receiver scope handed over by create().
    private var coroutineScope: Any? = null

    @Suppress("UNCHECKED_CAST")
    fun create(value: Any?, completion: Continuation<*>?): SyncNowBlock {
        // Each run gets a fresh instance so its suspend state is never shared with this one.
        val block = SyncNowBlock(
            context, respectPause, ignoreConditions, minAgeSeconds,
            onProgress, completion as Continuation<Any?>?
        )
        block.coroutineScope = value
        return block
    }

    /**
     * Runs the body on a new instance bound to scope, resuming first with Unit.
     */
    override suspend fun invoke(scope: CoroutineScope): String =
        create(scope, null).invokeSuspend(Unit)

    // The body: one sync pass.
    private suspend fun invokeSuspend(result: Unit): String =
        SyncEngine.runSync(context, respectPause, ignoreConditions, minAgeSeconds, onProgress)

    companion object {
        // Hands each pending date's entries to the trash engine and drops the dates it accepted.
        suspend fun flushDates(
            pendingDates: HashMap<String, HashMap<String, Long>>,
            context: Context
        ) {
            // Iterates a snapshot, because removing accepted dates from a HashMap while iterating
            // it would throw ConcurrentModificationException.
            for ((dateLeaf, entries) in pendingDates.toMap()) {
                // A date the engine rejects stays in pendingDates for a later flush.
                if (TrashEngine.addDates(context, entries, arrayOf(dateLeaf))) {
                    pendingDates.remove(dateLeaf)
                }
            }
        }
    }
}
