package com.example.photosynthesis

import android.content.Context
import okhttp3.Credentials
import okhttp3.Request
import org.json.JSONObject

/**
 * Désinstallation-réinstallation, deux parades complémentaires :
 *
 * 1) [sameOnNas] : avant d'envoyer un fichier, on vérifie s'il existe
 *    déjà sur le NAS avec exactement la même taille : si oui, il peut
 *    être adopté tel quel (pas de recopie), si non (ou si on n'a pas de
 *    taille à comparer) il est envoyé normalement. Vérification par
 *    taille seulement (pas de hash) : ce n'est pas un contrôle
 *    d'intégrité totale.
 *
 * 2) [restoreOwnRules] : reprise, depuis le NAS, des règles de partage
 *    de cet appareil. Rien n'est repris s'il existe déjà au moins une
 *    règle locale.
 */
object ReinstallGuard {

    /**
     * The NUL separator keeps ("a", "bc") and ("ab", "c") apart, where plain concatenation would
     * give the same key.
     */
    fun key(folder: String, name: String) = "$folder\u0000$name"

    /** Éléments indexés par dossier + nom (le premier rencontré l'emporte). */
    fun index(items: List<MediaItem>): Map<String, MediaItem> {
        val map = HashMap<String, MediaItem>()
        // putIfAbsent keeps the first item for a folder and name, and later duplicates are
        // dropped.
        for (it in items) map.putIfAbsent(key(it.folder, it.name), it)
        return map
    }

    /** L'élément local de même dossier [folder] et même nom [name], ou null. */
    fun adoptable(here: Map<String, MediaItem>, folder: String, name: String): MediaItem? =
        here[key(folder, name)]

    /**
     * Vrai si [url] pointe vers un fichier déjà présent sur le NAS avec
     * la même [size] en octets. Faux si la taille à comparer n'est pas
     * connue (≤ 0), si le HEAD échoue, ou si les deux tailles diffèrent.
     */
    fun sameOnNas(context: Context, url: String, size: Long): Boolean {
        // An unknown or zero size never counts as a match, so the file is sent rather than
        // adopted.
        if (size <= 0) return false
        return try {
            val s = AppSettings(context)
            val req = Request.Builder().url(url)
                .header("Authorization", Credentials.basic(s.user, s.password))
                .header("Accept-Encoding", "identity")
                .head().build()
            // A missing or unreadable Content-Length gives -1, which never equals size because
            // size is positive here.
            Http.client.newCall(req).execute().use { r ->
                if (!r.isSuccessful) false
                else sizeFrom(r.header("Content-Length")) == size
            }
        } catch (e: Exception) {
            // Any failure, including network errors and bad URLs, means "not on the NAS", so the
            // file is sent normally.
            false
        }
    }

    /** Taille déduite d'un Content-Length, ou -1 s'il est absent/illisible. */
    fun sizeFrom(header: String?): Long = header?.trim()?.toLongOrNull() ?: -1L

    class Rule(
        val folder: String,
        val mode: String,
        val maxSide: Int,
        val since: Long,
        val push: Boolean,
        val targets: String
    )

    fun parseRules(text: String?): List<Rule> {
        /**
         * Null, blank or malformed text gives no rules at all.
         */
        if (text.isNullOrBlank()) return emptyList()
        return try {
            val json = JSONObject(text).getJSONArray("rules")
            (0 until json.length()).map { json.getJSONObject(it) }
                .mapNotNull {
                    val folder = it.optString("folder", "")
                    val mode = it.optString("mode", "")
                    // Entries without a folder or mode are dropped. Other fields default to 0,
                    // false and "*" for targets.
                    if (folder.isEmpty() || mode.isEmpty()) {
                        null
                    } else {
                        Rule(
                            folder, mode,
                            it.optInt("maxSide", 0),
                            it.optLong("since", 0L),
                            it.optBoolean("push", false),
                            it.optString("targets", "*")
                        )
                    }
                }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Reprend les règles de partage de CET appareil depuis le NAS, si
     * on n'en a encore aucune en local. Ne supprime ni ne remplace
     * jamais un réglage déjà présent sur cet appareil.
     */
    suspend fun restoreOwnRules(context: Context, fileName: String) {
        val db = SentDb(context)
        // A single local rule blocks the whole restore, so NAS rules are never merged with local
        // ones.
        if (db.allPolicies().isNotEmpty()) return // déjà des règles locales : on n'y touche pas
        val text = TrashEngine.getText(context, "_rules", fileName)
        // When there are no usable rules, the function returns before logging.
        val rules = parseRules(text).ifEmpty { return }
        for (r in rules) {
            db.setPolicy(r.folder, r.mode, r.maxSide, r.since, r.push, r.targets)
        }
        RunLog.tag(
            context, "partage",
            "regles de cet appareil reprises depuis le NAS : " + rules.size
        )
    }
}
