package com.example.photosynthesis

import android.content.Context
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.json.JSONObject

object SyncEngine {
    @Volatile
    private var moreWork = false

    @Volatile
    private var workDone = 0

    private fun detectRemoteDeletionsLambda50(names: Map<String, Set<String>>, k: Pair<String, String>): Boolean {
        val set = names[k.first]
        return set != null && set.contains(k.second)
    }

    private fun detectRemoteDeletionsLambda51(onNas: HashSet<Pair<String, String>>, k: Pair<String, String>): Boolean {
        return onNas.contains(k)
    }

    /** Paires (dossier, nom) marquees supprimees dans les .deleted.json des expediteurs partages. */
    private suspend fun sharedTombstones(context: Context): Set<Pair<String, String>> {
        val result = HashSet<Pair<String, String>>()
        // Cancellation is rethrown so the coroutine still stops; any other failure returns the
        // pairs gathered so far.
        try {
            val shareSrc = AppSettings(context).shareSrc
            val o = JSONObject(shareSrc.ifBlank { "{}" })
            val senders = o.keys().asSequence().map { o.optString(it, "") }
                .filter { it.isNotEmpty() }.toSet()
            for (d in senders) {
                val txt = TrashEngine.getText(context, "_in/$d", ".deleted.json") ?: continue
                val tomb = JSONObject(txt)
                val keys = tomb.keys()
                while (keys.hasNext()) {
                    val k = keys.next()
                    val i = k.lastIndexOf('/')
                    // Split on the last slash so the folder part may itself hold slashes, e.g.
                    // "a/b/c.jpg" gives ("a/b", "c.jpg"); keys with no slash or a leading slash
                    // are skipped.
                    if (i > 0) result.add(k.substring(0, i) to k.substring(i + 1))
                }
            }
        } catch (e: CancellationException) { throw e } catch (e: Exception) {}
        return result
    }

    /** Vide la file des suppressions en attente. */
    private suspend fun drainTrashQueue(
        context: Context, db: SentDb, onProgress: (String) -> Unit
    ): Int {
        val items = db.queuedTrash(300)
        if (items.isEmpty()) return 0
        var done = 0
        var aborts = 0
        for ((idx, item) in items.withIndex()) {
            // Checked before each item so cancellation stops between moves.
            currentCoroutineContext().ensureActive()
            setStep(idx + 1, items.size, item.second)
            onProgress(tr(context, R.string.eng_prog_trash, idx + 1, items.size, item.second))
            val err = TrashEngine.moveToTrash(context, item.first, item.second,
                tr(context, R.string.eng_why_queue))
            if (err == null || NasLink.isAbsentMessage(context, err)) {
                // supprime (ou deja absent cote NAS) : plus besoin de la file locale.
                db.unqueueTrash(item.first, item.second); done++; aborts = 0
            } else {
                RunLog.warn(context, "Corbeille", "${item.first}/${item.second} : $err")
                // NAS injoignable trois fois de suite => abandonner la vague.
                if (NasLink.startsWithRes(context, err, R.string.trash_err_unreachable)) {
                    // Only unreachable errors count toward the limit, and any success resets it,
                    // so three in a row stop the loop.
                    aborts++
                    if (aborts >= 3) break
                }
            }
        }
        if (done > 0) workDone += done
        // At most 300 items run per call, so a non-empty queue after progress asks for another
        // pass.
        if (done > 0 && db.trashQueueCount() > 0) moreWork = true
        return done
    }
}
