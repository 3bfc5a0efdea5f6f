package com.example.photosynthesis

import android.content.Context
import java.text.Normalizer
import java.util.Locale

/**
 * L'historique de versions embarqué (assets/versions.txt). Fichier absent ou illisible
 * → liste vide → rien d'affiché (pas une erreur).
 */
object Versions {
    data class Entry(val lot: String, val date: String, val text: String)

    /** Parse le fichier : une « entrée » par ligne, dans l'ordre du fichier, un seul lot de chaque. */
    fun parse(lines: List<String>): List<Entry> {
        val regex = Regex("""^\s*lot\s*(\d+[a-z]?)\s*[:—–-]?\s*(.+)$""", RegexOption.IGNORE_CASE)
        return lines.mapNotNull { line ->
            val parts = line.split('|', limit = 2)
            if (parts.size < 2) return@mapNotNull null
            val m = regex.find(parts[1]) ?: return@mapNotNull null
            Entry(m.groupValues[1], parts[0].trim(), m.groupValues[2].trim())
        }.distinctBy { it.lot }
    }

    fun norm(s: String): String =
        Normalizer.normalize(s, Normalizer.Form.NFD).replace(Regex("\\p{Mn}+"), "").lowercase(Locale.ROOT).trim()

    /** Filtre : TOUS les mots cherchés (sans casse) doivent apparaître, dans le lot
     *  ou le texte ; blanc → tout. */
    fun find(all: List<Entry>, q: String): List<Entry> {
        val words = norm(q).split(' ').filter { it.isNotBlank() }
        if (words.isEmpty()) return all
        return all.filter { e ->
            val hay = norm("${e.lot} ${e.text}")
            words.all { hay.contains(it) }
        }
    }

    /** Date remise en ordre jour.mois.année. Non reconnue → telle quelle. */
    fun shortDate(d: String): String {
        val p = Regex("""^(\d{4})-(\d{2})-(\d{2})$""").find(d.trim()) ?: return d
        return "${p.groupValues[3]}.${p.groupValues[2]}.${p.groupValues[1]}"
    }

    /** Charge l'historique embarqué ; absent → vide. */
    fun load(ctx: Context): List<Entry> =
        runCatching {
            ctx.assets.open("versions.txt").bufferedReader().use { it.readLines() }
        }.getOrNull()?.let(::parse) ?: emptyList()
}
