package com.example.photosynthesis

import android.content.Context
import java.util.concurrent.CancellationException
import org.json.JSONObject

object RulesSync {

    private class Withdrawn(val folder: String, val mode: String, val at: Long)

    suspend fun pendingWithdrawals(context: Context): List<PendingWithdrawal> {
        val settings = AppSettings(context)
        if (!settings.acceptPush) return emptyList()
        val others = readOthers(context)
        // Short-circuit when there is nothing to process.
        if (others.all { it.withdrawn.isEmpty() }) return emptyList()
        val received = SyncEngine.listReceived(context)
        if (received.isEmpty()) return emptyList()
        val dismissed = dismissedKeys(context)
        val out = mutableListOf<PendingWithdrawal>()
        others.forEach { r ->
            r.withdrawn.forEach { w ->
                val key = "${r.prefix}|${w.folder}|${w.at}"
                if (key in dismissed) return@forEach
                val f = FolderPolicy.norm(w.folder)
                val items = received.filter { item ->
                    val leaf = SyncEngine.leafOfReceived(item) ?: return@filter false
                    val rel = relOf(r, leaf) ?: return@filter false
                    (rel == f || rel.startsWith("$f/")) && !(ruleFor(listOf(r), leaf)?.reaches(myName(context)) ?: false)
                }
                if (items.isNotEmpty())
                    // An empty prefix gets a localized label.
                    out += PendingWithdrawal(r.prefix.trim('/').ifEmpty { AppLocale.str(context, R.string.trash_other_device) }, w.folder, w.mode, w.at, key, items)
            }
        }
        return out
    }

    fun dismiss(context: Context, pending: PendingWithdrawal) {
        val set = dismissedKeys(context)
        set.add(pending.key)
        context.getSharedPreferences("photosynthesis_settings", Context.MODE_PRIVATE)
            .edit().putStringSet("withdrawDismissed", set).apply()
    }

    /** Removes the received items of every AUTO withdrawal; returns the number deleted. */
    suspend fun applyAutoWithdrawals(context: Context): Int {
        var n = 0
        // Only AUTO withdrawals are removed here.
        pendingWithdrawals(context).filter { it.mode == "AUTO" }.forEach {
            n += SyncEngine.removeReceived(context, it.items).deleted
        }
        return n
    }

    /**
     * Records in `_out/<recipient>/.deleted.json` the epoch millis at which each
     * item (`<leaf>/<name>`) was deleted, dropping entries older than 90 days.
     * Failures other than cancellation are ignored.
     */
    private suspend fun recordDeleted(context: Context, recipient: String, items: List<Pair<String, String>>) {
        val dir = "_out/$recipient"
        // A missing or unparseable file starts from an empty object; cancellation still
        // propagates.
        val obj = try { JSONObject(TrashEngine.getText(context, dir, ".deleted.json") ?: "{}") } catch (e: CancellationException) { throw e } catch (e: Exception) { JSONObject() }
        try {
            val now = System.currentTimeMillis()
            // Must be Long arithmetic: 90 days is 7,776,000,000 ms, which is beyond Int range.
            val ninety = 90L * 24 * 60 * 60 * 1000
            // Entries whose value is not a number fall back to now, so they age zero and are kept.
            obj.keys().asSequence().filter { now - obj.optLong(it, now) > ninety }.toList().forEach { obj.remove(it) }
            items.forEach { (leaf, name) -> obj.put("$leaf/$name", now) }
            TrashEngine.putText(context, dir, ".deleted.json", obj.toString())
        } catch (e: CancellationException) { throw e } catch (e: Exception) { }
    }

}
