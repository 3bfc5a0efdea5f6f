package com.example.photosynthesis

import android.content.Context
import org.json.JSONObject

object RulesSync {

    /** Filtro "what you can see": own leaves always, the rest only if I'm in their rule. */
    suspend fun visibleLeaves(context: Context): (String) -> Boolean {
        // Name and remote rules are read once, so the returned filter keeps using this snapshot.
        val me = myName(context)
        val others = readOthers(context)
        return { leaf ->
            val own = SyncEngine.isOwnLeaf(context, leaf)
            // Own leaves are always visible; otherwise a leaf is hidden when no remote has a rule
            // for it or the rule does not reach me.
            own || (ruleFor(others, leaf)?.reaches(me) == true)
        }
    }

    suspend fun otherUsers(context: Context): List<String> {
        val me = TrashEngine.userDir(AppSettings(context))
        return readOthers(context).map { it.user }
            .filter { it.isNotEmpty() && it != me }
            .distinct()
    }

    private class Withdrawn(val folder: String, val mode: String, val at: Long)

    private suspend fun readOthers(context: Context): List<Remote> {
        val mine = fileName(AppSettings(context))
        val out = mutableListOf<Remote>()
        for (name in TrashEngine.listFiles(context, "_rules")) {
            if (name == mine || !name.endsWith(".json")) continue
            val text = TrashEngine.getText(context, "_rules", name) ?: continue
            try {
                val o = JSONObject(text)
                val rules = mutableMapOf<String, FolderRule>()
                val arr = o.getJSONArray("rules")
                for (i in 0 until arr.length()) {
                    val r = arr.getJSONObject(i)
                    // When a folder appears twice, the later entry replaces the earlier one.
                    rules[r.getString("folder")] = FolderRule(
                        folder = r.getString("folder"),
                        mode = r.getString("mode"),
                        maxSide = r.optInt("maxSide", 0),
                        since = r.optLong("since", 0L),
                        push = r.optBoolean("push", false),
                        targets = r.optString("targets", "*")
                    )
                }
                val withdrawn = mutableListOf<Withdrawn>()
                o.optJSONArray("withdrawn")?.let { w ->
                    for (i in 0 until w.length()) {
                        val x = w.getJSONObject(i)
                        withdrawn.add(Withdrawn(x.getString("folder"), x.optString("mode", "ASK"), x.optLong("at", 0L)))
                    }
                }
                val pfx = o.optString("prefix", "")
                out.add(Remote(
                    prefix = pfx,
                    rules = rules,
                    withdrawn = withdrawn,
                    leaf = name.removeSuffix(".json"),
                    user = o.optString("user", ""),
                    // without sharePrefix the prefix is used
                    sharePrefix = o.optString("sharePrefix", pfx)
                ))
            } catch (_: Exception) { /* corrupt file: skip */ }
        }
        return out
    }

    /** Effective rule for a leaf, looking up in each remote (first wins). */
    private fun ruleFor(others: List<Remote>, leaf: String): FolderRule? {
        for (o in others) {
            val rel = relUnder(o, leaf) ?: continue
            val p = rel.substringBefore('/')
            // A path whose root is not DCIM, Pictures or Movies is retried under DCIM, e.g.
            // "Camera/a.jpg" is looked up as "DCIM/Camera/a.jpg".
            val rule = FolderPolicy.effective(o.rules, rel)
                ?: if (p in setOf("DCIM", "Pictures", "Movies")) null
                   else FolderPolicy.effective(o.rules, "DCIM/$rel")
            // The first remote in listing order that has a rule wins, even if a later one would
            // also match.
            if (rule != null) return rule
        }
        return null
    }

    /** Canonical rel (includes root) of a leaf under the given remote. */
    private fun relOf(remote: Remote, leaf: String): String? {
        val rel = relUnder(remote, leaf)
            ?.trim('/') ?: return null
        // roots other than DCIM, Pictures and Movies → DCIM/<rel>
        return if (rel.substringBefore('/') in setOf("DCIM", "Pictures", "Movies")) rel else "DCIM/$rel"
    }

    private fun dismissedKeys(context: Context): MutableSet<String> {
        val prefs = context.getSharedPreferences("photosynthesis_settings", Context.MODE_PRIVATE)
        // The set is copied because the one returned by SharedPreferences must not be modified.
        return prefs.getStringSet("withdrawDismissed", emptySet())!!.toMutableSet()
    }
}
