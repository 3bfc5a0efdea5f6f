package com.example.photosynthesis

import android.content.Context
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject

/**
 * Persistance de l'état sur le NAS (montage _rules).
 *
 * Les statuts LOCAL_ONLY, les retraits, les push reçus et les REVIEW_KEPT sont créés
 * localement : à la réinstallation on les perdrait. On les publie donc dans un fichier
 * par appareil et on les restaure au premier lancement d'une installation vierge.
 * On mémorise le dernier texte publié pour ne republier que s'il a changé.
 */
object ReinstallState {
    private const val INIT = "etatInit"
    private const val PENDING = "etatPending"
    private const val TRIES = "etatTries"

    /**
     * Nom du fichier d'état au NAS, par appareil.
     * deviceName vide : « Etat_principal.txt ».
     */
    fun fileName(deviceName: String): String =
        "Etat_" + deviceName.ifEmpty { "principal" } + ".txt"
    /**
     * Nom sans préfixe du fichier de règles au NAS.
     * deviceName vide : « principal.json ».
     */
    fun rulesFileName(deviceName: String): String {
        val stem = deviceName.ifEmpty { "principal" }
        return "$stem.json"
    }

    class Entry(val a: String, val b: String, val n: Long)
    class LocalFile(val id: Long, val folder: String, val name: String, val size: Long)

    class Snapshot(
        val localOnly: List<Entry>,
        val pushDone: List<Entry>,
        val withdraw: List<Entry>,
        val kept: List<Entry>,
    ) {
        fun isEmpty() = localOnly.isEmpty() && pushDone.isEmpty() && withdraw.isEmpty() && kept.isEmpty()
    }

    // --------------------------------------------------------------------
    // Sérialisation texte <-> objets
    // --------------------------------------------------------------------

    private fun arr(list: List<Entry>) = JSONArray().also { a ->
        for (e in list) a.put(JSONObject().put("a", e.a).put("b", e.b).put("n", e.n))
    }

    fun toJson(s: Snapshot): String = JSONObject()
        .put("v", 1)
        .put("localOnly", arr(s.localOnly))
        .put("pushDone", arr(s.pushDone))
        .put("withdraw", arr(s.withdraw))
        .put("kept", arr(s.kept))
        .toString()

    private fun read(o: JSONObject, key: String): List<Entry> {
        val a = o.optJSONArray(key) ?: return emptyList()
        return (0 until a.length()).mapNotNull { i ->
            val e = a.optJSONObject(i) ?: return@mapNotNull null
            val folder = e.optString("a", "")
            val name = e.optString("b", "")
            // An entry is dropped only when both folder and name are empty; one empty field is
            // kept.
            if (folder.isEmpty() && name.isEmpty()) null
            else Entry(folder, name, e.optLong("n", 0L))
        }
    }

    /** Parse l'état du NAS ; null si absent, illisible ou sans version. */
    fun parse(text: String?): Snapshot? {
        if (text.isNullOrBlank()) return null
        return try {
            val o = JSONObject(text)
            // Only the presence of "v" is checked, not its value.
            if (!o.has("v")) return null
            Snapshot(read(o, "localOnly"), read(o, "pushDone"), read(o, "withdraw"), read(o, "kept"))
        } catch (e: Exception) {
            null
        }
    }

    // --------------------------------------------------------------------
    // Logique pure : registre vierge ? et lesquels marquer LOCAL_ONLY ?
    // --------------------------------------------------------------------

    /** Vierge = aucun événement d'envoi/réception ni statut connu localement. */
    fun isFresh(sent: Int, statuses: Int, received: Int): Boolean =
        sent == 0 && statuses == 0 && received == 0

    /** Parmi les photos locales, celles dont le fichier figure comme "jamais au NAS". */
    fun matchLocalOnly(files: List<LocalFile>, entries: List<Entry>): List<Long> {
        val byKey = HashMap<String, LocalFile>()
        // The NUL separator keeps ("a/b", "c") and ("a", "b/c") as distinct keys; with duplicate
        // keys the first file wins.
        for (f in files) byKey.putIfAbsent(f.folder + "\u0000" + f.name, f)
        val ids = ArrayList<Long>()
        for (e in entries) {
            val f = byKey[e.a + "\u0000" + e.b] ?: continue
            // Tailles connues des deux côtés mais différentes : pas le même fichier.
            if (e.n > 0L && f.size > 0L && e.n != f.size) continue
            ids.add(f.id)
        }
        return ids
    }

    /** Photos des dossiers suivis, hors dossiers gérés et éléments réduits. */
    private fun photos(ctx: Context): List<MediaItem> {
        val folders = AppSettings(ctx).folders.filter { !ReduceEngine.isManagedFolder(it) }.toSet()
        return SyncEngine.listMedia(ctx, folders).filter { !ReduceEngine.isReducedItem(it) }
    }

    /**
     * Décision pure sur UNE lecture du répertoire parent : fichier présent, on le lit ;
     * répertoire vide, on retente (3 essais au plus) ; sinon on renonce.
     */
    fun step(listed: List<String>, file: String, triesBefore: Int): Step =
        when {
            file in listed -> Step.READ
            // The directory was listed but holds no file for this device, so retrying cannot help.
            listed.isNotEmpty() -> Step.NONE
            // With the limit of 3, triesBefore 0 and 1 give RETRY and 2 gives NONE, so the file is
            // looked for on at most three launches.
            triesBefore + 1 < 3 -> Step.RETRY
            else -> Step.NONE
        }

    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences("photosynthesis_settings", Context.MODE_PRIVATE)

    /**
     * Au premier lancement d'une installation VIERGE, restaure les règles puis l'état
     * depuis le NAS ; retente sur quelques lancements si le répertoire est vide, puis
     * renonce.
     */
    suspend fun restoreIfFresh(ctx: Context, db: SentDb) {
        val p = prefs(ctx)
        // Une fois décidée, on n'y revient pas ; revenir réécraserait l'état réel.
        // Registre neuf = aucun envoi, aucun statut, aucun push reçu.
        if (!p.contains(INIT)) {
            val fresh = isFresh(
                db.allSentIds().size,
                db.allStatuses().size,
                db.pushDoneMap().size,
            )
            // INIT is written once, so freshness is judged only on the first launch; later
            // launches rely on PENDING alone.
            p.edit().putBoolean(INIT, true).putBoolean(PENDING, fresh).putInt(TRIES, 0).apply()
            if (fresh) ReinstallRelink.markPending(ctx)
        }
        if (!p.getBoolean(PENDING, false)) return

        val name = AppSettings(ctx).deviceName
        // Runs on every pending launch, retries included, before the state file is even looked
        // for.
        ReinstallGuard.restoreOwnRules(ctx, rulesFileName(name))
        val file = fileName(name)
        val tries = p.getInt(TRIES, 0)
        when (step(TrashEngine.listFiles(ctx, "_rules"), file, tries)) {
            Step.RETRY -> { p.edit().putInt(TRIES, tries + 1).apply(); return }
            Step.NONE -> { p.edit().putBoolean(PENDING, false).apply(); return }
            Step.READ -> Unit
        }
        // A failed read or parse returns with PENDING still set and TRIES unchanged, so the next
        // launch tries again and publish stays suppressed.
        val text = TrashEngine.getText(ctx, "_rules", file) ?: return
        val s = parse(text) ?: return

        // Uses the same photo filter as publish, so restored entries match against the same set.
        val files = photos(ctx).map { LocalFile(it.id, it.folder, it.name, it.size) }
        val localOnlyIds = matchLocalOnly(files, s.localOnly)
        if (localOnlyIds.isNotEmpty()) db.setStatus(localOnlyIds, "LOCAL_ONLY")
        for (e in s.pushDone) {
            db.markPushDone(e.a, e.b, e.n)
        }
        for (e in s.withdraw) db.setWithdraw(e.a, e.b, e.n)
        val kept = s.kept.map { it.a to it.b }
        if (kept.isNotEmpty()) db.markReviewKept(kept)
        // Cleared only after every restored write, so publish never overwrites the NAS state with
        // a partial local state.
        p.edit().putBoolean(PENDING, false).apply()
        RunLog.tag(ctx, "reinstallation", "etat repris depuis le NAS : " +
            "${localOnlyIds.size} jamais au NAS, ${s.pushDone.size} recus, " +
            "${s.withdraw.size} retraits, ${kept.size} gardes")
    }

    /**
     * Publie sur le NAS (_rules) l'état que l'appareil possède : LOCAL_ONLY, push reçus,
     * retraits et gardés. Rien tant que la restauration est en attente : publier
     * réécraserait l'état du NAS. N'écrit que si le texte a changé depuis la dernière
     * publication réussie.
     */
    suspend fun publish(ctx: Context) {
        // Cancellation is rethrown so the coroutine still stops; any other failure of the relink
        // does not block publishing.
        try { ReinstallRelink.runIfPending(ctx) } catch (e: CancellationException) { throw e } catch (_: Exception) {}
        val p = prefs(ctx)
        if (p.getBoolean(PENDING, false)) return
        val db = SentDb(ctx)
        val files = photos(ctx)
        val localOnlyIds = db.idsWithStatus("LOCAL_ONLY")
        // Only LOCAL_ONLY ids that are still among the listed photos are published.
        val localOnly = files.filter { it.id in localOnlyIds }.map { Entry(it.folder, it.name, it.size) }
        val pushDone = db.pushDoneMap().map { Entry(it.key.first, it.key.second, it.value) }
        val withdraw = db.allWithdrawals().map { (folder, w) -> Entry(folder, w.first, w.second) }
        val kept = db.reviewKept().mapNotNull { key ->
            val i = key.lastIndexOf('/')
            // Splits at the last slash: "DCIM/Camera/x.jpg" gives ("DCIM/Camera", "x.jpg"). Keys
            // with no slash or only a leading one are dropped.
            if (i <= 0) null else Entry(key.substring(0, i), key.substring(i + 1), 0L)
        }
        val snap = Snapshot(localOnly, pushDone, withdraw, kept)
        val text = toJson(snap)
        val last = p.getString("etatPublished", null)
        // The comparison is on the exact JSON text, so any change in output causes a rewrite.
        if (last == text) return
        // Rien publié encore et rien à publier : on n'écrit pas un état vide.
        if (last == null && snap.isEmpty()) return
        // A null result from putText is taken as success; otherwise etatPublished is left
        // unchanged and the next call writes again.
        if (TrashEngine.putText(ctx, "_rules", fileName(AppSettings(ctx).deviceName), text) == null) {
            p.edit().putString("etatPublished", text).apply()
        }
    }

    enum class Step { READ, RETRY, NONE }
}
