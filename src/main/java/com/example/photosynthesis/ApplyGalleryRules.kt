/*
 * Saves the folder rules produced by newRules and, when doApply is set, applies them to the items
 * under the current path. Plain items are grouped by their effective rule mode and their statuses
 * are written in batches. Reduced items are grouped by folder and original base name. For each
 * group, one variant is kept, produced or flagged as a failure, and surplus URIs are collected for
 * one batch delete. Every run ends by reloading statuses, posting a summary message, requesting a
 * sync and bumping tick.
 */
package com.example.photosynthesis

import android.content.Context
import android.net.Uri
import android.os.Build
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun applyGalleryRules(
    context: Context,
    doApply: Boolean,
    cleanupLauncher: BatchDeleter,
    chosenMode: String?,
    db: SentDb,
    chosenSide: Int,
    chosenPush: Boolean,
    chosenTargets: String,
    someRemoved: Boolean,
    pushedBefore: Boolean,
    chosenWithdraw: String?,
    path: MutableState<String?>,
    items: MutableState<List<MediaItem>>,
    scope: CoroutineScope,
    syncing: State<Boolean>,
    message: MutableState<String?>,
    statuses: MutableState<Map<Long, String>>,
    sentIds: MutableState<Set<Long>>,
    selected: MutableState<Set<Long>>,
    tick: MutableIntState,
    reducing: MutableState<Boolean>
) {
    val baseRules = withContext(Dispatchers.IO) {
        newRules(chosenMode, db, chosenSide, chosenPush, chosenTargets,
            someRemoved, pushedBefore, chosenWithdraw, path)
    }
    var result = context.getString(R.string.gal_rule_saved)
    if (doApply) {
        // Fresh status snapshot; items already NAS_READY or NAS_TRASHED are left out, so applying
        // a rule does not overwrite those states.
        val snap = withContext(Dispatchers.IO) { loadStatuses(db) }
        val inCurrentPath = items.value.filter {
            !ReduceEngine.isReducedItem(it) && inPath(path, it, true) && snap[it.id] != "NAS_READY" &&
                snap[it.id] != "NAS_TRASHED"
        }
        // Items whose folder has no effective rule land under a null key, which the loop skips and
        // does not count in appliedCount.
        val groups = inCurrentPath.groupBy { FolderPolicy.effective(baseRules, it.folder)?.mode }
        var appliedCount = 0
        for ((gMode, gItems) in groups) {
            if (gMode == null) continue
            val ids = gItems.map { it.id }
            appliedCount += ids.size
            // LOCAL_ONLY goes through applyStatus as-is; every other mode is written with
            // setStatusForIds on the IO dispatcher.
            if (gMode == "LOCAL_ONLY") {
                applyStatus(db, ids, gMode)
            } else {
                withContext(Dispatchers.IO) { setStatusForIds(db, ids, gMode) }
            }
        }

        val reducedNow = items.value.filter {
            ReduceEngine.isReducedItem(it) && inPath(path, it, true)
        }
        var reduced = 0
        var already = 0
        var skipped = 0
        var cleanupNow = 0
        val failures = ArrayList<String>()
        val toDeleteLater = ArrayList<Uri>()
        // Key example: folder "/DCIM/Cam/" becomes "DCIM/Cam|" plus the original base name, so all
        // size variants of one photo share a group; variants[0] is then treated as the original.
        val byStem = reducedNow.groupBy {
            "${it.folder.trim('/')}|${ReduceEngine.originalBaseName(it.name)}"
        }.values.toList()
        // Set only when there is work; cleared unconditionally after the loop.
        if (byStem.isNotEmpty()) reducing.value = true
        for ((i, variants) in byStem.withIndex()) {
            val rule = FolderPolicy.effective(baseRules, variants[0].folder)
            // No rule or LOCAL_ONLY skips the whole group, counting every variant in it.
            if (rule == null || rule.mode == "LOCAL_ONLY") {
                skipped += variants.size
                continue
            }
            message.value = context.getString(R.string.gal_reduced_progress, i + 1, byStem.size, variants[0].name)
            val original = variants[0]
            val extras = variants.drop(1)
            if (rule.mode == "NAS_REDUCE") {
                // Videos always use the reducedVideoSide setting; images use rule.maxSide when
                // positive, otherwise reducedMaxSide (maxSide 0 falls back to the setting).
                val wantedSide = if (original.isVideo) AppSettings(context).reducedVideoSide
                                 else (rule.maxSide.takeIf { it > 0 } ?: AppSettings(context).reducedMaxSide)
                val tag = ReduceEngine.sizeLetter(wantedSide, original.isVideo)
                // If a variant already carries the wanted size tag, it is kept, the others are
                // discarded, and no new reduction is made.
                val have = variants.firstOrNull { it.name.contains("_phosy_" + tag) }
                if (have != null) {
                    val surplus = variants.filter { it !== have }
                    if (surplus.isEmpty()) { already++; continue }
                    toDeleteLater.addAll(withContext(Dispatchers.IO) { discardSurplus(context, surplus) })
                    cleanupNow += surplus.size
                    continue
                }
            }
            // Empty err means redone, "=" means already matching, anything else is a failure
            // message; the call may also append URIs to toDeleteLater.
            val err = SyncEngine.applyRuleToReduced(context, original, rule.mode, rule.maxSide, toDeleteLater)
            if (err.isEmpty()) {
                reduced++
                if (extras.isNotEmpty()) {
                    toDeleteLater.addAll(withContext(Dispatchers.IO) { discardExtras(context, extras) }); cleanupNow += extras.size
                }
            } else if (err == "=") {
                already++
            } else {
                failures.add("${original.name} : $err")
            }
        }
        reducing.value = false
        // Batch deletion runs only on Android R and later; below that the URIs stay and are still
        // reported as leftovers.
        if (toDeleteLater.isNotEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            cleanupLauncher.delete(toDeleteLater) { message.value = it }
        }

        result = context.getString(R.string.gal_rule_applied, appliedCount)
        if (appliedCount > 0) result += context.getString(R.string.gal_rule_sync_hint)
        if (reduced > 0) result += context.getString(R.string.gal_rule_redone, reduced)
        if (already > 0) result += context.getString(R.string.gal_rule_same, already)
        if (cleanupNow > 0) result += context.getString(R.string.gal_rule_cleaned, cleanupNow)
        if (toDeleteLater.isNotEmpty()) result += context.getString(R.string.gal_rule_leftovers, toDeleteLater.size)
        if (skipped > 0) result += context.getString(R.string.gal_rule_skipped, skipped)
        // Only the first three failures are listed in the message.
        if (failures.isNotEmpty()) result += context.getString(R.string.gal_failures, failures.take(3).joinToString("; "))
    }
    // Runs even when doApply is false, so the displayed statuses and message always reflect the
    // saved rules.
    statuses.value = withContext(Dispatchers.IO) { loadStatuses(db) }
    message.value = result
    SyncScheduler.requestSoon(context)
    tick.intValue += 1
}
