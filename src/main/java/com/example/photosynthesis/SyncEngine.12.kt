package com.example.photosynthesis

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

object SyncEngine {
    @Volatile
    private var moreWork = false

    @Volatile
    private var workDone = 0

    // Publishes missing thumbnails: first for the sent items grouped by NAS leaf,
    // then for the reduced items, within a shared per-run budget.
    private suspend fun publishMissingThumbs(
        context: Context, db: SentDb, items: List<MediaItem>,
        onProgress: (String) -> Unit
    ) {
        val sent = db.allSentIds()
        val byLeaf = LinkedHashMap<String, MutableList<MediaItem>>()
        for (item in items) {
            if (item.id !in sent) continue
            if (ReduceEngine.isReducedItem(item)) continue
            byLeaf.getOrPut(nasLeafOfItem(context, item, db)) { mutableListOf() }.add(item)
        }
        val budgetMax = 1500
        var budget = budgetMax

        val doneByLeafAll = byLeaf.keys.associateWith { db.thumbDone(it) }
        val totalFiles = byLeaf.values.sumOf { it.size }
        val remainingAtStart = byLeaf.entries.sumOf { (leaf, list) ->
            val d = doneByLeafAll[leaf].orEmpty()
            list.count { it.name !in d }
        }
        val prefs = context.getSharedPreferences("photosynthesis_settings", Context.MODE_PRIVATE)
        val continuing = prefs.getBoolean("thumbContinuing", false)
        val passIdx = if (continuing) prefs.getInt("thumbPassIdx", 1) + 1 else 1
        val passTotal = (if (continuing) {
            prefs.getInt("thumbPassTotal", 1)
        } else {
            // Ceiling division: 3200 items left with a budget of 1500 gives (3200 + 1499) / 1500 =
            // 3 passes.
            maxOf(1, (remainingAtStart + budgetMax - 1) / budgetMax)
        }).coerceAtLeast(passIdx)
        val passTarget = minOf(remainingAtStart, budgetMax)
        var made = 0
        make@ for ((leaf, list) in byLeaf) {
            if (budget <= 0) break
            val done = doneByLeafAll[leaf].orEmpty()
            val todo = list.filter { it.name !in done }
            if (todo.isEmpty()) continue
            // A leaf whose listing fails is skipped whole, and its items stay unmarked.
            val onNas = TrashEngine.listThumbs(context, leaf) ?: continue
            for (item in todo) {
                currentCoroutineContext().ensureActive()
                // A thumbnail already on the NAS is recorded as done without spending budget or
                // counting as made.
                if (TrashEngine.thumbName(item.name) in onNas) { db.markThumbDone(leaf, item.name); continue }
                if (budget <= 0) break@make
                onProgress(tr(context, R.string.eng_prog_thumb, totalFiles - remainingAtStart + made + 1, totalFiles, passIdx, passTotal, made + 1, passTarget))
                val frame = withContext(Dispatchers.IO) { loadItemBytes(context, item) }
                // A video costs 3 budget units and a photo 1, so one run covers at most 1500
                // photos or 500 videos.
                budget -= if (item.isVideo) 3 else 1
                // An item without a frame is marked done so it is not retried
                if (frame == null || TrashEngine.putThumb(context, leaf, item.name, frame)) db.markThumbDone(leaf, item.name)
                made++
                workDone++
            }
        }
        // A later run continues the pass count only when the budget ran out with items still
        // missing; otherwise counting restarts at pass 1.
        val stillToDo = remainingAtStart - made > 0 && budget <= 0
        prefs.edit().putBoolean("thumbContinuing", stillToDo).putInt("thumbPassIdx", passIdx).putInt("thumbPassTotal", passTotal).apply()
        if (stillToDo) moreWork = true
        // Second pass: thumbnails for the reduced copies, while budget remains
        if (budget <= 0) return
        val folders = AppSettings(context).folders.filter { !ReduceEngine.isManagedFolder(it) }
        val reducedItems = listMedia(context, folders.toSet(), ReduceEngine.MANAGED_ROOTS)
            .filter { ReduceEngine.isReducedItem(it) }
        val doneByLeaf = HashMap<String, Set<String>>()
        val onNasByLeaf = HashMap<String, Set<String>?>()
        val reducedIdx = db.reducedIndex()
        for (r in reducedItems) {
            if (budget <= 0) return
            currentCoroutineContext().ensureActive()
            // Reduced items missing from the index are skipped.
            val (_, leaf, original) = reducedIdx[r.isVideo to r.id] ?: continue
            val done = doneByLeaf.getOrPut(leaf) { db.thumbDone(leaf) }
            if (original in done) continue
            // Caches the listing per leaf, including a failed one, so each leaf is listed at most
            // once.
            val onNas = onNasByLeaf.getOrPut(leaf) { TrashEngine.listThumbs(context, leaf) }
            if (onNas == null) continue // no listing for this leaf; skip it
            if (TrashEngine.thumbName(original) in onNas) { db.markThumbDone(leaf, original); continue }
            onProgress(tr(context, R.string.eng_prog_thumb_reduced, original))
            budget -= if (r.isVideo) 3 else 1
            makeAndPutThumb(context, db, r, leaf, r, original)
            workDone++
            if (budget <= 0) moreWork = true
        }
    }

}
