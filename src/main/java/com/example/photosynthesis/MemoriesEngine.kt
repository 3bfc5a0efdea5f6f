package com.example.photosynthesis

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import java.util.Calendar

/**
 * « My Memories » : on MET EN AVANT les photos faites le même jour du mois dans
 * les années précédentes (anniversaire d'un souvenir). Le choix des jours est
 * persisté pour rester stable dans le mois.
 */
object MemoriesEngine {

    /** Photos/vidéos éligibles (hors dossiers gérés/réduits). */
    fun load(context: Context): List<MediaItem> {
        // Without media permission there is nothing to read, so the result is empty rather than an
        // error.
        if (!SyncEngine.hasMediaPermission(context)) return emptyList()
        val cfg = AppSettings(context)
        val folders = cfg.folders.filterNot { ReduceEngine.isManagedFolder(it) }.toSet()
        // Items with no capture time (dateTaken 0 or less) are dropped because they cannot be
        // placed on a day.
        return SyncEngine.listMedia(context, folders).filter { it.dateTaken > 0 && !ReduceEngine.isReducedItem(it) }
    }

    private fun cal(ms: Long): Calendar = Calendar.getInstance().apply { timeInMillis = ms }

    /** Clé mois*100+jour. */
    fun key(month: Int, day: Int) = month * 100 + day

    /** Index mois/jour → médias DES ANNÉES PRÉCÉDENTES (jamais l'année en cours). */
    fun byDay(items: List<MediaItem>): Map<Int, List<MediaItem>> {
        val nowYear = Calendar.getInstance().get(Calendar.YEAR)
        val map = HashMap<Int, MutableList<MediaItem>>()
        for (it in items) {
            val c = cal(it.dateTaken)
            // Skips the current year and any later year, so a future-dated item never counts as a
            // memory.
            if (c.get(Calendar.YEAR) >= nowYear) continue
            // Calendar.MONTH is zero-based, hence +1. For example, March 7 gives key 3*100+7 =
            // 307.
            map.getOrPut(key(c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH))) { mutableListOf() }.add(it)
        }
        return map
    }

    /**
     * Médias qui tombent CE JOUR (mois/jour) dans des années précédentes,
     * groupés par année (la plus récente d'abord), chaque groupe trié par heure.
     */
    fun forDay(byDay: Map<Int, List<MediaItem>>, month: Int, day: Int): List<Pair<Int, List<MediaItem>>> {
        val items = byDay[key(month, day)].orEmpty()
        return items.groupBy { cal(it.dateTaken).get(Calendar.YEAR) }
            .toList()
            .sortedByDescending { it.first }
            .map { (y, list) -> y to list.sortedBy { it.dateTaken } }
    }

    /**
     * Les N jours du mois qui seront « mémoires » (figés pour le mois). Tirage
     * aléatoire parmi les jours qui ont au moins un souvenir, reproductible via
     * un flag (AAAA-M:N) → stable dans le mois, renouvelé au mois suivant.
     */
    fun chosenDays(context: Context, byDay: Map<Int, List<MediaItem>>): List<Int> {
        val cfg = AppSettings(context)
        val n = cfg.memoriesPerMonth
        if (n <= 0) return emptyList()
        val now = Calendar.getInstance()
        val m = now.get(Calendar.MONTH) + 1
        val stamp = "${now.get(Calendar.YEAR)}-$m:$n"
        // Same year, month and count reuses the stored draw. A different count changes the stamp
        // and forces a new draw. An empty stored list parses back to an empty list.
        if (cfg.memoriesMonth == stamp) return cfg.memoriesDays.split(',').mapNotNull { it.toIntOrNull() }
        val maxDay = now.getActualMaximum(Calendar.DAY_OF_MONTH)
        // Only days that exist in the current month and have at least one earlier-year item can be
        // drawn.
        val eligible = (1..maxDay).filter { byDay[key(m, it)].orEmpty().isNotEmpty() }
        // If fewer days qualify than n, all of them are kept. Sorting keeps the stored list in day
        // order.
        val chosen = eligible.shuffled().take(n).sorted()
        cfg.memoriesMonth = stamp
        cfg.memoriesDays = chosen.joinToString(",")
        return chosen
    }

    /** Vrai si aujourd'hui est un jour « mémoire » (un des N jours choisis du mois). */
    fun isMemoryToday(context: Context, byDay: Map<Int, List<MediaItem>>): Boolean {
        val now = Calendar.getInstance()
        return now.get(Calendar.DAY_OF_MONTH) in chosenDays(context, byDay)
    }

    /** Identifiant du jour courant (pour ne notifier qu'une fois par jour). */
    fun todayStamp(): String {
        val c = Calendar.getInstance()
        // No zero padding; this only needs to compare equal within the same day.
        return "${c.get(Calendar.YEAR)}-${c.get(Calendar.MONTH) + 1}-${c.get(Calendar.DAY_OF_MONTH)}"
    }

    /** Résumé lisible : nombre total de souvenirs et années concernées. */
    fun summary(context: Context, groups: List<Pair<Int, List<MediaItem>>>): String {
        val total = groups.sumOf { it.second.size }
        val years = groups.joinToString(", ") { it.first.toString() }
        return context.getString(R.string.mem_summary, total, years)
    }

    /** tick = compteur de demandes ; pending = demande en attente. */
    object Nav {
        var tick by mutableIntStateOf(0)
        @Volatile var pending = false
        /**
         * Incrementing tick lets observers see a new request even while pending is already true.
         */
        fun request() { pending = true; tick++ }
    }
}
