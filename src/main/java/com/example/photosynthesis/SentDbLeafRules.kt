package com.example.photosynthesis

/**
 * Leftover rules of RulesSync.record/apply: one method per received leaf, with the number of
 * received files counted when the rule last ran (-1 until it is seeded). Same lazy-table
 * pattern as review_kept and nas_only_done in SentDb.
 */
class LeafRule(val leaf: String, val method: String, val seen: Int)

private fun SentDb.ensureLeafRuleTable() {
    writableDatabase.execSQL(
        "CREATE TABLE IF NOT EXISTS leaf_rule (leaf TEXT PRIMARY KEY, method TEXT NOT NULL, " +
            "seen INTEGER NOT NULL DEFAULT -1, last_run INTEGER NOT NULL DEFAULT 0, last_deleted INTEGER NOT NULL DEFAULT 0)"
    )
}

fun SentDb.addRule(method: String, leaf: String) {
    ensureLeafRuleTable()
    writableDatabase.execSQL("INSERT OR IGNORE INTO leaf_rule (leaf, method) VALUES (?, ?)", arrayOf(leaf, method))
    writableDatabase.execSQL("UPDATE leaf_rule SET method = ? WHERE leaf = ?", arrayOf(method, leaf))
}

/** Counts the received files once, when the rule is first recorded. */
fun SentDb.seedIfNeeded(leaf: String, n: Int) {
    ensureLeafRuleTable()
    writableDatabase.execSQL("UPDATE leaf_rule SET seen = ? WHERE leaf = ? AND seen < 0", arrayOf<Any>(n, leaf))
}

fun SentDb.countReceivedForLeaf(leaf: String): Int =
    readableDatabase.rawQuery("SELECT COUNT(*) FROM sent WHERE nas_leaf = ?", arrayOf(leaf)).use { c ->
        if (c.moveToFirst()) c.getInt(0) else 0
    }

fun SentDb.activeRules(): List<LeafRule> {
    ensureLeafRuleTable()
    val out = ArrayList<LeafRule>()
    readableDatabase.rawQuery("SELECT leaf, method, seen FROM leaf_rule", null).use { c ->
        while (c.moveToNext()) out.add(LeafRule(c.getString(0), c.getString(1), c.getInt(2)))
    }
    return out
}

/** More files received under the leaf than when the rule last ran. */
fun SentDb.hasReachedThreshold(r: LeafRule): Boolean = countReceivedForLeaf(r.leaf) > r.seen

fun SentDb.setRuleLastRun(r: LeafRule, deleted: Int) {
    writableDatabase.execSQL(
        "UPDATE leaf_rule SET seen = ?, last_run = ?, last_deleted = ? WHERE leaf = ?",
        arrayOf<Any>(countReceivedForLeaf(r.leaf), System.currentTimeMillis(), deleted, r.leaf)
    )
}
