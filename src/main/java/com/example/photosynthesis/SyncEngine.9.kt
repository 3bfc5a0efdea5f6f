package com.example.photosynthesis

import android.content.Context
import kotlin.coroutines.cancellation.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

object SyncEngine {

    /**
     * Counts reductions postponed by powerGuard. The postponement warning is logged only while
     * this is still 0.
     */
    @JvmField @Volatile var heavySkipped: Int = 0

    /**
     * Finishes sent items in NAS_REDUCE or NAS_DELETE: verifies each on the NAS, makes missing
     * thumbnails, reduces and publishes where needed, and marks the item NAS_READY.
     * Returns the number of items marked ready.
     */
    private suspend fun finalizePending(
        context: Context, db: SentDb, allItems: List<MediaItem>, progress: (String) -> Unit
    ): Int {
        val s = AppSettings(context)
        val sent = db.allSentIds()
        val done = HashMap<String, MutableSet<String>>()  // nasLeaf -> thumbnail names already done
        val statuses = db.allStatuses()
        // Uses the same filter as the loop, so i runs from 1 to pending in the progress text.
        val pending = allItems.count {
            val st = statuses[it.id]
            (st == "NAS_REDUCE" || st == "NAS_DELETE") && sent.contains(it.id)
        }
        var i = 0
        var finalized = 0

        for (item in allItems) {
            val st = statuses[item.id] ?: continue
            if (st != "NAS_REDUCE" && st != "NAS_DELETE") continue
            if (!sent.contains(item.id)) continue          // only items whose upload succeeded
            // Checked before each item, so cancellation takes effect between items.
            coroutineContext.ensureActive()
            i++

            setStep(i, pending, item.name)
            progress(tr(context, R.string.eng_prog_verify, i, pending, item.name))

            val uploaded = checkOnNas(context, item) == null
            if (!uploaded) continue   // Safety check failed -> phone copy untouched

            // 1) Make thumbnail (no protection check)
            // Only files that still need a thumbnail; "done" set per leaf against the DB.
            val leaf = nasLeafOfItem(context, item, db)
            // Thumbnail names are loaded from the DB once per leaf and then cached, so later items
            // in the same leaf skip that query.
            val thumbsDone = done.getOrPut(leaf) { db.thumbDone(leaf).toMutableSet() }
            if (item.name !in thumbsDone) {
                if (makeAndPutThumb(context, db, item, leaf, item)) thumbsDone.add(item.name)
                else continue          // thumbnail failed -> item stays pending
            }

            if (st == "NAS_REDUCE") {
                val pause = powerGuard(context, s, heavy = true)
                if (pause != null) {
                    if (heavySkipped == 0) {   // log only once per pass
                        RunLog.warn(context, tr(context, R.string.eng_tag_protection),
                            tr(context, R.string.eng_log_reduced_postponed, pause))
                    }
                    heavySkipped++
                    continue                   // Original stays on the phone, status stays, next pass retries
                }
                try {
                    // show the file being reduced
                    setStep(i, pending, item.name)
                    progress(tr(context, R.string.eng_prog_reduced, i, pending, item.name))
                    val reducedUri = ReduceEngine.createReducedAny(context, item).uri
                    db.markReduced(reducedUri.toString(), nasLeafOfItem(context, item, db), item.name)
                    publishReduced(context, nasLeafOfItem(context, item, db), reducedUri, item.name)
                } catch (e: CancellationException) {
                    // Rethrown so that cancelling the coroutine stops the pass instead of being
                    // swallowed as a failed reduction.
                    throw e
                } catch (e: Exception) {
                    continue                   // reduction failed -> item stays pending
                }
            }

            // 3) Release from device queue
            db.setStatus(listOf(item.id), "NAS_READY")
            finalized++
        }
        return finalized
    }
}
