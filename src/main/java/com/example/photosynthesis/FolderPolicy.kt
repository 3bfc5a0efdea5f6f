/*
 * Finds the FolderRule that governs a folder by walking up its path, then describes that rule or
 * applies it to new photos. applyToNew reads rules, settings and prior state, writes statuses
 * grouped by mode, and marks photos as ruled so that later runs skip them.
 */
package com.example.photosynthesis

import android.content.Context

object FolderPolicy {
    fun norm(folder: String) = folder.trim('/')

    /**
     * Checks the folder, then each parent, and returns the nearest rule. The walk stops when it
     * reaches the managed root, so that root and its ancestors are never checked. With no managed
     * root and a rule only on a, a/b/c resolves to that rule.
     */
    fun effective(rules: Map<String, FolderRule>, folder: String): FolderRule? {
        val managed = ReduceEngine.managedRootOf(norm(folder))
        var p = norm(folder)
        while (managed == null || p != managed) {
            rules[p]?.let { return it }
            if (!p.contains('/')) return null
            p = p.substringBeforeLast('/')
        }
        return null
    }

    fun sizeFor(context: Context, folder: String): Int? =
        effective(SentDb(context).allPolicies(), folder)?.maxSide?.takeIf { it > 0 }

    fun describe(context: Context, rules: Map<String, FolderRule>, folder: String): String = effective(rules, folder).let { r ->
        if (r == null) AppLocale.str(context, R.string.rule_log_none) else describe(context, r, folder)
    }

    fun describe(context: Context, r: FolderRule, folder: String): String {
        val own = norm(r.folder) == norm(folder)
        return AppLocale.str(context,
            if (own) R.string.rule_log_own else R.string.rule_log_inherited,
            r.folder, r.mode, r.maxSide, if (r.push && r.targets.isNotEmpty()) r.targets else "-")
    }

    fun applyToNew(context: Context, db: SentDb, photos: List<MediaItem>) {
        val rules = db.allPolicies()
        val settings = AppSettings(context)
        val createMissing = settings.reduceByDefault
        if (rules.isEmpty() && !createMissing) return
        val ruled = db.policyAppliedIds()
        val reduced = db.allSentIds()
        val handled = db.allStatuses().keys

        val ids = ArrayList<Long>()
        val grouped = HashMap<String, ArrayList<Long>>()
        for (item in photos) {
            if (item.id in ruled) continue
            val rule = effective(rules, item.folder)
            // A photo with no rule gets NAS_REDUCE only when reduce-by-default is on and the photo
            // was added at or after its start time.
            val mode = rule?.mode ?: when {
                createMissing && item.dateAdded >= settings.reduceDefaultSince -> "NAS_REDUCE"
                else -> continue
            }
            if (rule != null && item.dateAdded < rule.since) continue
            ids.add(item.id)
            // Reduced, already-statused and SHARED photos are still marked as applied, but they
            // get no new status.
            if (item.id in reduced || item.id in handled) continue
            if (mode == "SHARED") continue
            grouped.getOrPut(mode) { ArrayList() }.add(item.id)
        }
        for ((mode, group) in grouped) db.setStatus(group, mode)
        if (ids.isNotEmpty()) db.markPolicyApplied(ids)
    }
}
