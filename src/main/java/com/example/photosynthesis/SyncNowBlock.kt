@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.example.photosynthesis

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda

// The suspend lambda that runs a sync pass and reports progress.
internal class SyncNowBlock(
    private val context: Context,
    private val respectPause: Boolean,
    private val ignoreConditions: Boolean,
    private val minAgeSeconds: Long,
    private val onProgress: (String) -> Unit,
    continuation: Continuation<Any?>?
) : SuspendLambda(2, continuation), Function2<CoroutineScope, Continuation<in String>, Any?> {

    // Receiver scope handed over by create().
    private var coroutineScope: Any? = null

    @Suppress("UNCHECKED_CAST")
    public override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        // Each run gets a fresh instance so its suspend state is never shared with this one.
        val block = SyncNowBlock(
            context, respectPause, ignoreConditions, minAgeSeconds,
            onProgress, completion as Continuation<Any?>
        )
        block.coroutineScope = value
        return block
    }

    /**
     * Runs the body on a new instance bound to scope, resuming first with Unit.
     */
    public override fun invoke(scope: CoroutineScope, completion: Continuation<in String>): Any? =
        (create(scope, completion) as SyncNowBlock).invokeSuspend(Unit)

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
