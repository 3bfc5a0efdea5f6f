package com.example.photosynthesis

import org.json.JSONArray
import org.json.JSONObject

/**
 * File des RENOMMAGES SUGGÉRÉS, conservée dans les réglages de
 * l'appareil avec leur date d'entrée : [ready] ne rend que les
 * propositions assez anciennes (réglage goneDelay24).
 */
object RenameProposals {

    class Proposal(
        val old: String,
        val suggested: String,
        val found: Int,
        val total: Int,
        val since: Long
    )

    fun list(s: AppSettings): List<Proposal> = try {
        /**
         * A blank setting reads as an empty array. Any malformed entry, including one without
         * "old", makes the whole list empty.
         */
        val a = JSONArray(s.renameProposals.ifBlank { "[]" })
        (0 until a.length()).map {
            val o = a.getJSONObject(it)
            Proposal(
                o.getString("old"),
                o.optString("suggested", o.optString("new", "")),
                o.optInt("found"),
                o.optInt("total"),
                o.optLong("since", 0)
            )
        }
    } catch (e: Exception) {
        emptyList()
    }

    private fun save(s: AppSettings, items: List<Proposal>) {
        val a = JSONArray()
        for (p in items) {
            a.put(
                JSONObject()
                    .put("old", p.old)
                    .put("suggested", p.suggested)
                    .put("found", p.found)
                    .put("total", p.total)
                    .put("since", p.since)
            )
        }
        s.renameProposals = a.toString()
    }

    /** Ajoute ou met à jour une proposition (l'ancienneté est conservée) ; vrai si elle est nouvelle. */
    fun add(s: AppSettings, p: Proposal): Boolean {
        val existing = list(s)
        val was = existing.firstOrNull { it.old == p.old }
        // The updated proposal moves to the end of the list, but it keeps the existing since
        // value.
        save(
            s, existing.filterNot { it.old == p.old } + Proposal(
                p.old,
                p.suggested,
                p.found,
                p.total,
                was?.since ?: p.since
            )
        )
        return was == null
    }

    /** Carnet des propositions IGNORÉES ("ne plus y penser"). */
    fun ignored(s: AppSettings): Set<String> =
        s.renameDeclined.split('|').filter { it.isNotBlank() }.toSet()

    fun ignore(s: AppSettings, old: String) {
        // The normalised name is stored, and '|' separates entries.
        s.renameDeclined = (ignored(s) + FolderPolicy.norm(old)).joinToString("|")
        remove(s, old)
    }

    fun clearIgnored(s: AppSettings) {
        s.renameDeclined = ""
    }

    fun remove(s: AppSettings, old: String) {
        save(s, list(s).filterNot { it.old == old })
    }

    /** Propositions mûres (âge ≥ 24 h si le réglage goneDelay24 est actif). */
    fun ready(s: AppSettings): List<Proposal> {
        // 24 × 3 600 000 = 86 400 000 ms. With the setting off, every proposal is ready.
        val wait = if (s.goneDelay24) 24L * 3_600_000 else 0L
        val now = System.currentTimeMillis()
        // A proposal with since = 0 (absent) is always old enough.
        return list(s).filter { now - it.since >= wait }
    }
}
