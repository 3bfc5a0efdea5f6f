package com.example.photosynthesis

import android.content.Context
import android.content.SharedPreferences

/**
 * Relien différé après une réinstallation : un marqueur persistant
 * indique qu'il reste à faire, et il n'est effacé qu'une fois le relien
 * mené à bien (NAS joignable).
 */
object ReinstallRelink {

    private const val KEY = "relinkPending"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("photosynthesis_settings", Context.MODE_PRIVATE)

    /** Marque un relien à faire. */
    fun markPending(context: Context) {
        prefs(context).edit().putBoolean(KEY, true).apply()
    }

    /**
     * This is false when no relink was ever marked.
     */
    fun pending(context: Context): Boolean = prefs(context).getBoolean(KEY, false)

    /** True si un relien est encore attendu (NAS injoignable). */
    fun stillPending(error: String?): Boolean = error != null

    /** Tente le relien si un est attendu, et efface le marqueur au succès. */
    suspend fun runIfPending(context: Context) {
        if (!pending(context)) return
        // The progress callback does nothing. Only the report is used.
        val report = LinksEngine.analyze(context) {}
        // A non-null error leaves the marker set, so the next call tries the whole relink again.
        if (stillPending(report.error)) {
            RunLog.warn(
                context, "reinstallation",
                "liens : NAS injoignable, on reessaiera (" + (report.error ?: "") + ")"
            )
            return // NAS injoignable : on réessaiera plus tard
        }
        val relinked = LinksEngine.applyRelink(context, report.relink)
        val found = LinksEngine.applyFound(context, report.found)
        // The marker is cleared only after both apply steps have returned. If either one throws,
        // it stays set.
        prefs(context).edit().putBoolean(KEY, false).apply()
        RunLog.tag(
            context, "reinstallation",
            "liens repris : " + relinked + " version(s) reduite(s) rattachee(s), " + found +
                " fichier(s) deja sur le NAS, " + report.orphans.size +
                " sans original sur le NAS (a voir dans Reconstruire les liens)"
        )
    }
}
