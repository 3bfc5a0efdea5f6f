package com.example.photosynthesis

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.provider.MediaStore
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import org.json.JSONArray
import org.json.JSONObject

object RulesSync {

    private val STANDARD_ROOTS = setOf("DCIM", "Pictures", "Movies", "Camera")

    private fun sharePrefix(s: AppSettings): String =
        if (s.deviceName.isEmpty()) "_main/" else "${s.deviceName}/"

    private fun fileName(s: AppSettings): String =
        "${s.deviceName.ifEmpty { "principal" }}.json"

    /** Publica en la nube este dispositivo: reglas activas + retiradas. Solo escribe si el
     *  contenido cambió desde la última vez o si su archivo ya no está en la nube. */
    suspend fun publish(context: Context) {
        val s = AppSettings(context)
        // Reconstruir las reglas PROPIAS desde la nube antes de publicar, para no pisar el
        // archivo propio con un catálogo vacío tras una reinstalación.
        ReinstallGuard.restoreOwnRules(context, fileName(s))
        val policies = SentDb(context).allPolicies()
        val rulesArr = JSONArray()
        policies.values.forEach {
            rulesArr.put(
                JSONObject()
                    .put("folder", it.folder).put("mode", it.mode)
                    .put("maxSide", it.maxSide).put("push", it.push)
                    .put("since", it.since).put("targets", it.targets)
            )
        }
        val selfPrefix = if (s.deviceName.isEmpty()) "" else "${s.deviceName}/"
        val withdrawnArr = JSONArray()
        SentDb(context).allWithdrawals().forEach { (folder, w) ->
            withdrawnArr.put(JSONObject().put("folder", folder).put("mode", w.first).put("at", w.second))
        }
        val text = JSONObject()
            .put("device", s.deviceName)
            .put("prefix", selfPrefix)
            .put("user", TrashEngine.userDir(s))
            .put("sharePrefix", sharePrefix(s))
            .put("rules", rulesArr)
            .put("withdrawn", withdrawnArr).toString()
        val prefs = context.getSharedPreferences("photosynthesis_settings", Context.MODE_PRIVATE)
        // Contenido ya publicado y su archivo sigue en la nube → nada que escribir. Si la nube
        // perdió el archivo, el cache local miente: verificar existencia.
        if (prefs.getString("rulesPublished", null) == text) {
            val stillThere = try {
                TrashEngine.listFiles(context, "_rules").contains(fileName(s))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                false
            }
            if (stillThere) return
        }
        if (TrashEngine.putText(context, "_rules", fileName(s), text) == null) {
            prefs.edit().putString("rulesPublished", text).apply()
        }
    }

    /** Ruta de `leaf` relativa a los prefijos de `r`, o null si no cae bajo ninguno. */
    private fun relUnder(r: Remote, leaf: String): String? = when {
        r.prefix.isNotEmpty() && leaf.startsWith(r.prefix) -> leaf.removePrefix(r.prefix)
        r.sharePrefix.isNotEmpty() && leaf.startsWith(r.sharePrefix) -> leaf.removePrefix(r.sharePrefix)
        r.prefix.isEmpty() && leaf.substringBefore('/') in STANDARD_ROOTS -> leaf
        else -> null
    }

    /** Nombre de este dispositivo para la UI: el nombre real, o "principal" si no tiene. */
    fun myName(context: Context): String =
        AppSettings(context).deviceName.ifEmpty { "principal" }

    /** Dispositivos conocidos SIN tocar la red: caché de la última lectura de la nube + los
     *  destinos definidos en reglas locales. */
    fun cachedDevices(context: Context): List<String> {
        val s = AppSettings(context)
        val mine = fileName(s).removeSuffix(".json")
        val cached = s.knownDevicesCache.split("\n").filter { it.isNotBlank() }
        val fromRules = try {
            SentDb(context).allPolicies().values
                .flatMap { it.targets.split(',') }
                .filter { it.isNotBlank() && it != "*" }
        } catch (e: Exception) {
            emptyList()
        }
        return (cached + fromRules).filter { it != mine }.distinct().sorted()
    }

    /** Dispositivos que publicaron reglas en la nube, sin el propio. Si no hay ninguno,
     *  devuelve los guardados en caché. */
    suspend fun knownDevices(context: Context): List<String> {
        val s = AppSettings(context)
        // Excluir el propio con el nombre REAL de su archivo (.json).
        val selfFile = fileName(s)
        val names = TrashEngine.listFiles(context, "_rules")
            .filter { it.endsWith(".json") && it != selfFile }
            .map { it.removeSuffix(".json") }
            .sorted()
        // Con resultados se actualiza el caché; sin ellos se responde con lo que haya en caché.
        if (names.isNotEmpty()) s.knownDevicesCache = names.joinToString("\n")
        else return s.knownDevicesCache.split("\n")
            .filter { it.isNotBlank() && it != selfFile.removeSuffix(".json") }
        return names
    }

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
                    device = name.removeSuffix(".json"),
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

    /**
     * Folder-sharing plumbing over the NAS: each push device re-uploads the items
     * it chose into the other users' shares, and push deletions are recorded per
     * intended recipient.
     */
    /** Copies the items my shared rules select into every other user's share
     *  on the NAS, removes shares that are no longer selected and records
     *  deletions for the ones I trashed myself. Returns the number of items
     *  copied. */
    suspend fun publishShares(context: Context): Int {
        val settings = AppSettings(context)
        val me = TrashEngine.userDir(settings)
        val myRules = SentDb(context).allPolicies()
        knownDevices(context) // called for its side effects only
        val others = readOthers(context)
        val recipients = LinkedHashMap<String, MutableList<String>>()
        for (o in others) {
            if (o.user.isEmpty() || o.user == me) continue
            recipients.getOrPut(o.user) { mutableListOf() }.add(o.device)
        }
        if (recipients.isEmpty()) return 0

        val prefix = if (settings.deviceName.isEmpty()) "" else settings.deviceName + "/"
        val sharePrefix = sharePrefix(settings)
        val own = TrashEngine.listNasFilesCached(context)
            .filter { SyncEngine.isOwnLeaf(context, it.first) }
        var total = 0
        var budget = 40 // NAS-side copies this cycle (videos count 5×)
        var more = false
        // My trashed items as share keys, fetched once per cycle when first needed
        var ownTrashed: HashSet<Pair<String, String>>? = null
        for ((recipient, deviceIds) in recipients) {
            coroutineContext.ensureActive()
            // Desired set per recipient: every own file whose effective rule
            // pushes to one of the recipient's devices.
            val desired = LinkedHashSet<Pair<String, String>>()
            val rationale = HashMap<Pair<String, String>, String>()
            for ((leaf, name) in own) {
                if (ReduceEngine.isReducedName(name)) continue // reduced copies are never shared
                val rel = leaf.removePrefix(prefix).let {
                    // Example: leaf "Camera/a.jpg" becomes "DCIM/Camera/a.jpg", while
                    // "Pictures/x.jpg" stays as it is.
                    if (it.substringBefore('/') in setOf("DCIM", "Pictures", "Movies")) it else "DCIM/$it"
                }
                val rule = FolderPolicy.effective(myRules, rel) ?: continue
                if (rule.mode != "SHARED" &&
                    rule.mode != "NAS_REDUCE") continue
                if (!rule.push) continue
                if (rule.targets == "") continue // no targets: pushes nothing
                // "*" reaches every device, so the per-device check is skipped.
                if (rule.targets != "*") {
                    if (deviceIds.none { rule.reaches(it) }) continue
                }
                val key = sharePrefix + leaf.removePrefix(prefix) to name
                desired.add(key)
                rationale[key] = FolderPolicy.describe(context, rule, rel)
            }
            // dedupe reruns against what this pusher already shared
            val existingKeys = try {
                TrashEngine.listSharedOut(context, recipient)
                    .filter { (it.first.trimEnd('/') + "/").startsWith(sharePrefix) }.toHashSet()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Without the existing listing every desired item would look new and be copied
                // again, so this recipient is skipped entirely.
                continue
            }
            // Deselected shares that I trashed myself become deletions
            // recorded for this recipient.
            val deselected = existingKeys.filter { it !in desired }
            if (deselected.isNotEmpty()) {
                // The trash listing is fetched at most once per cycle and reused for later
                // recipients; if it fails, the empty set is kept too, so no deletions are recorded
                // for the rest of the cycle.
                val trashedKeys: HashSet<Pair<String, String>> = ownTrashed ?: try {
                    TrashEngine.list(context)
                        .map { sharePrefix + it.leaf.removePrefix(prefix) to it.originalName }.toHashSet()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    HashSet<Pair<String, String>>()
                }
                ownTrashed = trashedKeys
                // Capped at 200 to match the deletion loop below, and recorded before the share
                // copies are removed.
                val confirmed = deselected.filter { it in trashedKeys }.take(200)
                if (confirmed.isNotEmpty()) recordDeleted(context, recipient, confirmed)
            }
            // Remove deselected shares, at most 200 per recipient.
            var deletions = 0
            deletes@ for (item in deselected) {
                // Only successful deletions count towards the 200; reaching the cap flags more
                // work so the next cycle continues.
                if (deletions >= 200) { more = true; break@deletes }
                coroutineContext.ensureActive()
                val code = TrashEngine.deleteFromShared(
                    context, recipient, item.first, item.second)
                if (code in 200..299) deletions++
            }
            // Copy only what is genuinely new; videos cost 5.
            val createdBy = LinkedHashMap<String, MutableList<String>>() // leaf -> names
            var transferStreak = 0
            transfer@ for (key in desired) {
                if (key in existingKeys) continue
                coroutineContext.ensureActive()
                val cost = if (TrashEngine.isVideoName(key.second)) 5 else 1
                // The budget is shared by all recipients and never resets within a cycle, so an
                // early recipient can use it all up.
                if (budget < cost) { more = true; break@transfer }
                val srcLeaf = if (settings.deviceName.isEmpty()) key.first.removePrefix(sharePrefix)
                              else key.first
                val rational = rationale[key].orEmpty()
                val code = TrashEngine.copyToShared(
                    context, recipient, srcLeaf, key.first, key.second, rational)
                // Only successful copies go into createdBy and use up budget; a success also
                // resets the failure streak.
                if (code in 200..299) {
                    total++
                    transferStreak = 0
                    createdBy.getOrPut(key.first) { mutableListOf() }.add(key.second)
                    budget -= cost
                } else if (++transferStreak >= 3) break@transfer // three failures in a row end this recipient's copies
            }
            // Preserve capture dates for everything copied to this recipient.
            for ((rel, names) in createdBy) {
                val srcLeaf = if (settings.deviceName.isEmpty()) rel.removePrefix(sharePrefix)
                              else rel
                TrashEngine.copyDatesToShared(context, recipient, srcLeaf, rel, names)
            }
        }
        // Set only when a cap cut work short.
        if (more) SyncEngine.moreWork = true
        return total
    }

    /**
     * Synchro des *restes* des dossiers (méthode "Réduire" + "Suppr. partages") :
     * quand ces dossiers disparaissent du NAS (déposés puis supprimés sur la box),
     * PHOTOSYNTHESIS supprime son copy des fichiers restants.
     *
     * Garde-fous :
     *  - [définir la règle] : enregistré UNE seule fois (toutes réparations) — pas dans la boucle.
     *  - Protection du dernier fichier : on lit le TOTAL des fichiers Synology ; si 0 → on arrête.
     *  - Protection écriture : on ne tourne que dans le dossier géré et SON miroir _transfert.
     *
     * Les dossiers propres aux autres appareils sont EXCLUS (telle la méthode, par nom de dossier
     * et pas par appareil → un partage géré par un autre téléphone survit à un Ré-scan ici).
     */
    /** Enregistre une règle si [select] valide (appelé sur les actions MANUELLES seulement). */
    fun record(context: Context, method: String, leaf: String) {
        // Blank leaves and this device's own leaves never get a rule.
        if (leaf.isBlank() || SyncEngine.isOwnLeaf(context, leaf)) return
        val db = SentDb.get(context)
        db.addRule(method, leaf)
        val n = db.countReceivedForLeaf(leaf)
        db.seedIfNeeded(leaf, n)  // "ne recense que le dernier"
        val S = if (n > 1) "s" else ""
        RunLog.tag(context, "synology", "règle enregistrée : « $method » sur $leaf ($n fichier$S reçu$S)")
    }

    /**
     * Applique les règles actives. `force`=true ⇒ reconstruit de zéro (après un Ré-scan) :
     * supprime tout ce qui reste. `force`=false ⇒ n'agit qu'au franchissement du seuil de recensement.
     */
    suspend fun apply(context: Context, force: Boolean) {
        val db = SentDb.get(context)
        if (db.activeRules().isEmpty()) return  // branché seulement s'il y a une règle
        // This runs before the library load and cleanup, so files of a renamed share are relinked
        // before the rules would see the old leaf as gone.
        followRenamedShares(context, db, SyncEngine.listMedia(context, emptySet(), ReduceEngine.MANAGED_ROOTS).map { it.id }.toSet()) // rattrape un partage renommé sur le NAS (avant le nettoyage)
        val lib = TrashEngine.listNasFilesCached(context)
        if (lib.isEmpty()) {                    // ⇒ et si 0 fichier : on ne touche à rien
            RunLog.tag(context, "synology", "aucun fichier sur le NAS : règles non appliquées"); return
        }
        val received = SyncEngine.listReceived(context)
        RunLog.tag(context, "synology", "respect des règles…")
        var totalDel = 0; var totalDir = 0
        for (r in db.activeRules()) {
            coroutineContext.ensureActive()
            val nasFiles = lib.filter { it.first == r.leaf }
            if (nasFiles.isEmpty()) continue   // le dossier existe encore → rien à préserver
            // Without force, a rule acts only once its threshold is reached.
            if (!force && !db.hasReachedThreshold(r)) continue
            var del = 0
            for ((nasPath, nasName) in nasFiles) {
                // Cancellation is checked between files. Files deleted before a cancel are not
                // recorded by setRuleLastRun.
                coroutineContext.ensureActive()
                val copies = received.filter { SyncEngine.leafOfReceived(it) == nasPath && it.name == nasName }
                if (SyncEngine.removeReceived(context, copies).deleted > 0) del++
            }
            if (del > 0) {
                totalDel += del; totalDir++
                db.setRuleLastRun(r, del)
                val S = if (del > 1) "s" else ""
                RunLog.tag(context, "synology", "${r.method} : $del fichier$S supprimé$S sur l'appareil (${r.leaf})")
            }
        }
        // The estimate is 10 s per folder, so 3 folders show "~30 s".
        val S = if (totalDel > 1) "s" else ""
        if (totalDel > 0) RunLog.tag(context, "synology", "$totalDel fichier$S supprimé$S sur $totalDir dossier${if (totalDir > 1) "s" else ""} (~${totalDir * 10} s d'API)")
        else RunLog.tag(context, "synology", "règles : aucun fichier restant sur le NAS à supprimer")
    }

    /**
     * Rattrape un dossier partagé *renommé sur le NAS*. Un reçu enregistré sous l'ANCIEN
     * nom n'a plus de dossier correspondant. On réassocie ce leaf disparu au seul nouveau leaf
     * du même appareil source ayant au moins la moitié de ses noms de fichiers en commun,
     * puis on déplace réellement les fichiers encore présents et on recâble les entrées.
     */
    private suspend fun followRenamedShares(context: Context, db: SentDb, existing: Set<Long>) {
        val nas = TrashEngine.listNasFilesCached(context)
        if (nas.isEmpty()) return
        val nasFilesByLeaf = nas.groupBy({ it.first }, { it.second })
        val rows = db.receivedRows(existing).filter {
            !SyncEngine.isOwnLeaf(context, it.leaf)
        }
        if (rows.isEmpty()) return
        val byLeaf = rows.groupBy({ it.leaf }, { it.name })
        val resolver = context.contentResolver
        val imgC = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        val vidC = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        for ((oldLeaf, names) in byLeaf) {
            coroutineContext.ensureActive()
            if (oldLeaf in nasFilesByLeaf) continue                    // le dossier existe toujours
            // The device is the text before the first '/'. A leaf without '/' counts as its own
            // device.
            val device = oldLeaf.substringBefore('/')
            // The names are deduplicated, so the half threshold counts distinct file names, not
            // received rows.
            val namesSet = names.toSet()
            // candidats : leaf nouveau, même appareil, au moins la moitié des noms en commun
            val scored = nasFilesByLeaf.filterKeys { k ->
                k !in byLeaf && !SyncEngine.isOwnLeaf(context, k) && k.substringBefore('/') == device
            }.mapValues { (_, files) -> files.count(namesSet::contains) }
                .filter { it.value > 0 && it.value * 2 >= namesSet.size }
            // Only the single highest-scoring candidate is taken. A tie for the top score skips
            // this leaf. For example, with 6 old names, candidates sharing 4 and 3 names both
            // qualify (3 × 2 ≥ 6), and the one with 4 wins.
            val top = scored.maxOfOrNull { it.value } ?: continue
            val best = scored.filter { it.value == top }.keys
            if (best.size != 1) continue                               // ambigu ⇒ on n'invente pas
            val newLeaf = best.first()
            val newPath = ReduceEngine.importFolder(newLeaf, false)
            val mine = rows.filter { it.leaf == oldLeaf }
            // Received ids and reduced ids are merged and deduplicated, so each media id is
            // updated at most once.
            val mediaIds = (mine.map { it.id } + db.reducedIdsOfLeaf(oldLeaf)).distinct()
            val moved = ArrayList<Long>()
            for (id in mediaIds) {
                coroutineContext.ensureActive()
                // The id is tried against images, then videos. It counts as moved only on the
                // first update that changes a row. A SecurityException leaves it out of moved.
                for (c in listOf(imgC, vidC)) {
                    try {
                        val cv = ContentValues().apply { put(MediaStore.MediaColumns.RELATIVE_PATH, newPath) }
                        if (resolver.update(ContentUris.withAppendedId(c, id), cv, null, null) > 0) {
                            moved.add(id); break
                        }
                    } catch (_: SecurityException) { /* accès refusé ⇒ on passe au suivant */ }
                }
            }
            // The relink runs even when no file moved. Only the ids in moved are passed.
            db.relinkReceivedLeaf(oldLeaf, newLeaf, newPath, moved)
            RunLog.tag(context, "partage", "dossier partagé renommé : $oldLeaf → $newLeaf (${moved.size}/${mediaIds.size} fichiers déplacés)")
        }
    }

    // The receive flow: it reads the shares other devices offer, finds the files that should
    // be pulled in, downloads them while tracking failures and the budget, and records the
    // progress in the settings.
    suspend fun receive(context: Context, db: SentDb, onProgress: (String) -> Unit): Int {
        val s = AppSettings(context)
        // L'interrupteur "je consomme les partages des autres".
        if (!s.acceptPush) return 0
        val others = readOthers(context)
        val me = myName(context)
        if (others.none { r -> r.rules.values.any { it.reaches(me) } }) return 0

        // Lit TOUT le telephone. L'index medias sert a ADOPTER un fichier
        // deja present sur le telephone (reinstallation) au lieu de le
        // re-telecharger.
        val allMedia = SyncEngine.listMedia(context, emptySet(), ReduceEngine.MANAGED_ROOTS)
        val index = ReinstallGuard.index(allMedia)
        val existingIds = allMedia.map { it.id }.toSet()
        // A failure while following renamed shares is only logged, so receiving still runs.
        // Cancellation is rethrown first because it is also an Exception and would otherwise be
        // swallowed here.
        try {
            followRenamedShares(context, db, existingIds)
        } catch (c: CancellationException) {
            throw c
        } catch (e: Exception) {
            RunLog.warn(context, "partage", e.message ?: e.toString())
        }
        val known = db.knownNasFiles(existingIds) // photos d'ORIGINE : intouchables
        val pushDone = db.pushDoneMap()
        val tasks = ArrayList<Pair<Triple<String, String, String>, Long>>()
        for ((leaf, name) in TrashEngine.listNasFilesCached(context)) {
            if (SyncEngine.isOwnLeaf(context, leaf)) continue
            if ((leaf to name) in known) continue // origine
            if (ReduceEngine.isReducedName(name)) continue // sortie reduite LOCALE
            val rule = ruleFor(others, leaf) ?: continue
            if (!rule.reaches(me)) continue
            // SHARED = le folder brut ; NAS_REDUCE = la version reduite.
            if (rule.mode != "SHARED" && rule.mode != "NAS_REDUCE") continue
            // A file already pulled is skipped only if it was recorded at or after the rule's
            // current since. A newer since makes it eligible again.
            if ((leaf to name) in pushDone && pushDone[leaf to name]!! >= rule.since) continue
            tasks.add(Triple(leaf, name, rule.mode) to rule.since)
        }
        var added = 0
        var adopted = 0
        // Echecs *consecutifs* : au bout de 3, la vague s'arrete.
        var failStreak = 0
        // Arret volontaire sur le budget : le travail d'envoi a augmente
        // pendant la vague.
        var yieldStop = false
        val sendFolder: Set<String> = s.folders.toSet()
        // Reste a envoyer au debut de la vague : reference du budget.
        val budgetBase = try { receiveUnsentCount(db, context, sendFolder) } catch (e: Exception) { 0 }
        // Base du compteur d'avancee "n/N" : reprend la ou la vague
        // precedente s'est arretee.
        val recvBase = if (tasks.isEmpty()) 0 else s.recvDone
        // Example: recvDone 40 and 10 tasks show "41/50" for the first download.
        val recvTotal = recvBase + tasks.size
        var aborted = false   // file arretee par le budget ou par les echecs
        try {
            for ((entry, since) in tasks) {
                val (leaf, name, mode) = entry
                coroutineContext.ensureActive()
                // Budget evalue toutes les 25 receptions seulement.
                if (added % 25 == 0 && added > 0) {
                    val unsent = try { receiveUnsentCount(db, context, sendFolder) } catch (e: Exception) { 0 }
                    // A count that throws gives 0 here, which never stops the wave.
                    yieldStop = unsent > budgetBase
                    if (yieldStop) { aborted = true; break }
                }
                // Reinstallation : deja present sur ce telephone -> on l'ADOPTE,
                // on ne le re-telecharge pas.
                val localCopy = if (mode == "SHARED")
                    // Only SHARED files can be adopted. NAS_REDUCE files are always downloaded.
                    ReinstallGuard.adoptable(index, ReduceEngine.importFolder(leaf, false), name)
                else null
                if (localCopy != null) {
                    db.markSent(localCopy.id, name, localCopy.folder, leaf, localCopy.size, localCopy.dateTaken)
                    // Recording both marks keeps an adopted file from being offered again on the
                    // next wave.
                    db.markPushDone(leaf, name, since)
                    adopted++
                    continue
                }
                SyncEngine.receiving = true
                onProgress(AppLocale.str(context, R.string.trash_receiving, recvBase + added + 1, recvTotal, name))
                var err: String? = null
                try {
                    err = if (mode == "SHARED") {
                        val why = AppLocale.str(context, R.string.eng_why_remote_rule, mode)
                        SyncEngine.downloadFromNas(context, leaf, name, null, why)
                    } else {
                        SyncEngine.downloadReducedFromNas(context, leaf, name)
                    }
                } catch (c: CancellationException) {
                    throw c
                } catch (e: Exception) {
                    err = e.message ?: AppLocale.str(context, R.string.trash_err_generic)
                }
                SyncEngine.receiving = false
                if (err == null) {
                    db.markPushDone(leaf, name, since)
                    added++
                    failStreak = 0 // une reussite remet le compte a zero
                    continue
                }
                // Echec : on continue la vague, sauf apres 3 echecs d'affilee.
                failStreak++
                if (failStreak >= 3) { aborted = true; break }
            }
        } finally {
            // Avancee : remise a zero quand tout est recu, sinon on garde la position.
            s.recvDone = if (!aborted && added >= tasks.size) 0 else recvBase + added
        }
        if (adopted > 0) RunLog.tag(context, "partage", "deja presents sur le telephone, non retelecharges : $adopted")
        if (added > 0) SyncEngine.workDone += added
        // More work is flagged only when the budget stopped a wave that made progress.
        if (yieldStop && added > 0) SyncEngine.moreWork = true
        return added
    }

    class PendingWithdrawal(val device: String, val folder: String, val mode: String,
                            val at: Long, val key: String, val items: List<MediaItem>)

    private class Remote(val prefix: String, val rules: Map<String, FolderRule>,
                         val withdrawn: List<Withdrawn> = emptyList(),
                         val device: String = "", val user: String = "",
                         val sharePrefix: String = prefix)

    /** Media in the send folders that is neither sent nor marked as local-only. */
    private fun receiveUnsentCount(db: SentDb, context: Context, sendFolders: Set<String>): Int {
        val sent = db.allSentIds()
        val keep = db.idsWithStatus("LOCAL_ONLY")
        /**
         * An item counts only if its id is in neither set, so local-only media never counts even
         * when unsent.
         */
        return SyncEngine.listMedia(context, sendFolders).count { it.id !in sent && it.id !in keep }
    }

    /**
     * Typed Nothing, so a call can stand where any value is expected.
     */
    private fun rethrow(e: Throwable): Nothing = throw e
}
