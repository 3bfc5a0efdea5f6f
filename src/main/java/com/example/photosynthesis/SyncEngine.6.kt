package com.example.photosynthesis

import android.content.Context
import android.net.Uri

object SyncEngine {

    class ResetResult(val deleted: Int, val needConfirm: List<Uri>)

    @Volatile
    private var autoRemovedRemote = 0

    /**
     * Détecte les médias envoyés puis supprimés sur le NAS : ceux retrouvés dans la corbeille ou dans
     * les notes partagées, et absents du NAS. Les marque NAS_TRASHED et, si l'option est active,
     * retire les copies locales concernées. Retourne le nombre de suppressions confirmées non purgées.
     */
    private suspend fun detectRemoteDeletions(
        context: Context, db: SentDb, photos: List<MediaItem>,
        onProgress: (String) -> Unit
    ): Int {
        val t0 = System.currentTimeMillis()
        val statuses = db.allStatuses()
        val sent = db.allSentIds()
        val nasLeaves = db.allNasLeaves()
        // Normaux : envoyés et sans statut.
        val normals = photos.filter { it.id in sent && statuses[it.id] == null }
        // Réduits : médias réduits des dossiers non gérés, sans statut.
        val unmanaged = AppSettings(context).folders.filterNot { ReduceEngine.isManagedFolder(it) }.toSet()
        val reducedLocal = listMedia(context, unmanaged, ReduceEngine.MANAGED_ROOTS)
            .filter { ReduceEngine.isReducedItem(it) }
        val reducedItems = reducedLocal.filter { statuses[it.id] == null }
        if (normals.isEmpty() && reducedItems.isEmpty()) return 0
        onProgress(tr(context, R.string.eng_prog_remote_del))

        val reducedIdx = db.reducedIndex()
        val candidates = LinkedHashMap<Long, Pair<String, String>>() // id → (dossier nas, fichier)
        // Uses the recorded NAS folder first, then the one derived from the local folder.
        for (m in normals) candidates[m.id] = Pair(nasLeaves[m.id] ?: nasLeafOf(context, m.folder), m.name)
        // Réduits : dossier et nom NAS exacts tirés de l'index des réductions.
        for (r in reducedItems) {
            // Reduced media missing from the reduction index have no known NAS path and are
            // skipped.
            val (_, dir, base) = reducedIdx[Pair(r.isVideo, r.id)] ?: continue
            candidates[r.id] = Pair(dir, base)
        }
        val t1 = System.currentTimeMillis()

        // Noms présents dans la corbeille des dossiers candidats, puis notes partagées.
        val processedLeaves = candidates.values.map { it.first }.toSet()
        val trashedNames = TrashEngine.trashNamesInLeaves(context, processedLeaves)
        val t2 = System.currentTimeMillis()
        val tomb = sharedTombstones(context)
        val t3 = System.currentTimeMillis()
        if (trashedNames.isEmpty() && tomb.isEmpty()) {
            RunLog.tag(
                context, "Suppr. ailleurs",

                "local ${t1 - t0} ms · corbeille ${t2 - t1} ms (${processedLeaves.size} dossiers) " +
                    "· notes ${t3 - t2} ms · rien à vérifier"
            )
            return 0
        }
        val probes = candidates.filter { (_, k) -> k in trashedNames || k in tomb }
        if (probes.isEmpty()) return 0
        // Même jeu de suspects déjà vérifié il y a moins de 30 min → rien à refaire.
        val ds = context.getSharedPreferences("photosynthesis_settings", Context.MODE_PRIVATE)
        val sig = probes.values.map { (leaf, f) -> "$leaf/$f" }.sorted().joinToString("|").hashCode().toString()
        val nowMs = System.currentTimeMillis()
        // Skips the NAS check when the same suspects were checked under 30 minutes ago. The
        // signature sorts the "leaf/file" keys, so candidate order does not change it.
        if (ds.getString("remoteDelSig", "") == sig && nowMs - ds.getLong("remoteDelAt", 0L) < 30 * 60 * 1000L) return 0
        // Tous les suspects en corbeille → liste ciblée des dossiers concernés ; sinon liste (en cache)
        // des fichiers du NAS.
        val onTrashOnly = probes.values.all { it in trashedNames }
        val present: ((Pair<String, String>) -> Boolean)
        if (onTrashOnly) {
            // A null listing means the lookup failed, so nothing is marked.
            val byDir = TrashEngine.namesInLeaves(context, probes.values.map { it.first }.toSet()) ?: return 0
            present = { it.second in (byDir[it.first] ?: emptySet()) }
        } else {
            val live = TrashEngine.listNasFilesCached(context).toHashSet()
            // An empty NAS listing is treated as a failed lookup, not as "everything deleted".
            if (live.isEmpty()) return 0
            present = { k -> ("${k.first}/${k.second}" in live) }
        }
        val remote = probes.filter { (_, k) -> !present(k) }.keys.toList()
        RunLog.tag(
            context, "Suppr. ailleurs",

            "local ${t1 - t0} ms · corbeille ${t2 - t1} ms (${processedLeaves.size} dossiers) · notes " +
                "${t3 - t2} ms · " + "NAS ${System.currentTimeMillis() - t3} ms · ${probes.size} suspecte(s), " +
                "${remote.size} confirmée(s)"
        )
        // Saved even when nothing is confirmed, so unchanged suspects are not probed again within
        // the window. A failed listing returns before this line, so it is retried on the next run.
        ds.edit().putString("remoteDelSig", sig).putLong("remoteDelAt", nowMs).apply()
        if (remote.isEmpty()) return 0
        db.setStatus(remote, "NAS_TRASHED")
        // Purge auto optionnelle des copies locales confirmées (dossiers gérés et réduits).
        if (AppSettings(context).autoRemoveRemote) {
            val remoteSet = remote.toHashSet()
            // Normal media are purged only in managed folders, while reduced media are always
            // purged.
            val targets = normals.filter { it.id in remoteSet && ReduceEngine.isManagedFolder(it.folder) } +
                reducedItems.filter { it.id in remoteSet }
            if (targets.isNotEmpty()) {
                val r = removeReceived(context, targets)
                // Les médias qui attendent une confirmation système ne sont pas marqués.
                val failed = r.needConfirm.toHashSet()
                // Media waiting for system confirmation keep NAS_TRASHED and still count as not
                // purged.
                val removed = targets.filter { it.baseUri !in failed }.map { it.id }
                db.setStatus(removed, "SHARED")
                autoRemovedRemote += removed.size
                // Confirmed but not purged, e.g. 5 confirmed and 3 removed returns 2.
                return remote.size - removed.size
            }
        }
        return remote.size
    }
}
