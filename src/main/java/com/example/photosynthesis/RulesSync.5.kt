package com.example.photosynthesis

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.provider.MediaStore
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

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
object RulesSync {

    /** Enregistre une règle si [select] valide (appelé sur les actions MANUELLES seulement). */
    fun record(context: Context, method: String, leaf: String) {
        // Blank leaves and this device's own leaves never get a rule.
        if (leaf.isBlank() || SyncEngine.isOwnLeaf(context, leaf)) return
        val db = SentDb.get(context)
        db.addRule(method, leaf)
        val n = db.countReceivedForLeaf(leaf)
        FollowEngine.seedIfNeeded(context, method, leaf, n)  // "ne recense que le dernier"
        RunLog.tag(context, "synology", "règle enregistrée : « ${TrashEngine.methodOf(method)} » sur $leaf ($n fichier$S reçu$S)")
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
        followRenamedShares(context, db, SyncEngine.existingMediaIds(context)) // rattrape un partage renommé sur le NAS (avant le nettoyage)
        val lib = TrashEngine.loadTrash(context)
        if (lib.isEmpty()) {                    // ⇒ et si 0 fichier : on ne touche à rien
            RunLog.tag(context, "synology", TrashEngine.noTrashMsg(context)); return
        }
        RunLog.tag(context, "synology", "respect des règles…")
        var totalDel = 0; var totalDir = 0
        for (r in db.activeRules()) {
            coroutineContext.ensureActive()
            val nasFiles = TrashEngine.nasFilesOfLeaf(lib, r.leaf)
            if (nasFiles.isEmpty()) continue   // le dossier existe encore → rien à préserver
            // Without force, a rule acts only once its threshold is reached.
            if (!force && !db.hasReachedThreshold(r)) continue
            var del = 0
            for ((nasPath, nasName) in nasFiles) {
                // Cancellation is checked between files. Files deleted before a cancel are not
                // recorded by setRuleLastRun.
                coroutineContext.ensureActive()
                if (TrashEngine.applyResolution(context, r.method, nasPath, nasName, db)) del++
            }
            if (del > 0) {
                totalDel += del; totalDir++
                db.setRuleLastRun(r, del)
                RunLog.tag(context, "synology", "${TrashEngine.methodOf(r.method)} : $del fichier$S supprimé$S sur l'appareil (${r.leaf})")
            }
        }
        // The estimate is 10 s per folder, so 3 folders show "~30 s".
        if (totalDel > 0) RunLog.tag(context, "synology", "$totalDel fichier$S supprimé$S sur $totalDir dossier$S (~${totalDir * 10} s d'API)")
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
}
