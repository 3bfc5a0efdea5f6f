package com.example.photosynthesis

import android.content.Context
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

// This file shows part 6 of 7 of the RulesSync object. It holds the receive
// flow: it reads the shares other devices offer, finds the files that should
// be pulled in, downloads them while tracking failures and the budget, and
// records the progress in the settings. The members listed below are declared
// in other parts and are used here:
//
// suspend fun readOthers(context: Context): List<Remote>
// fun myName(context: Context): String
// fun ruleFor(others: List<Remote>, leaf: String): FolderRule?
// suspend fun followRenamedShares(context: Context, db: SentDb, existing: Set<Long>)
// fun receiveUnsentCount(db: SentDb, context: Context, sendFolders: Set<String>): Int
// class Remote
object RulesSync {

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
        for ((acct, name) in TrashEngine.listNasFilesCached(context)) {
            if (SyncEngine.isOwnLeaf(context, acct)) continue
            if ((acct to name) in known) continue // origine
            if (ReduceEngine.isReducedName(name)) continue // sortie reduite LOCALE
            val rule = ruleFor(others, acct) ?: continue
            if (!rule.reaches(me)) continue
            // SHARED = le folder brut ; NAS_REDUCE = la version reduite.
            if (rule.mode != "SHARED" && rule.mode != "NAS_REDUCE") continue
            // A file already pulled is skipped only if it was recorded at or after the rule's
            // current since. A newer since makes it eligible again.
            if ((acct to name) in pushDone && pushDone[acct to name]!! >= rule.since) continue
            tasks.add(Triple(acct, name, rule.mode) to rule.since)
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
                val (acct, name, mode) = entry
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
                val prune = if (mode == "SHARED")
                    // Only SHARED files can be adopted. NAS_REDUCE files are always downloaded.
                    ReinstallGuard.adoptable(index, ReduceEngine.importFolder(acct, false), name)
                else null
                if (prune != null) {
                    db.markSent(prune.id, name, prune.folder, acct, prune.size, prune.dateTaken)
                    // Recording both marks keeps an adopted file from being offered again on the
                    // next wave.
                    db.markPushDone(acct, name, since)
                    adopted++
                    continue
                }
                SyncEngine.setReceiving(true)
                onProgress(AppLocale.str(context, R.string.trash_receiving, recvBase + added + 1, recvTotal, name))
                var err: String? = null
                try {
                    err = if (mode == "SHARED") {
                        val why = AppLocale.str(context, R.string.eng_why_remote_rule, mode)
                        SyncEngine.downloadFromNas(context, acct, name, null, why)
                    } else {
                        SyncEngine.downloadReducedFromNas(context, acct, name)
                    }
                } catch (c: CancellationException) {
                    throw c
                } catch (e: Exception) {
                    err = e.message ?: AppLocale.str(context, R.string.trash_err_generic)
                }
                SyncEngine.setReceiving(false)
                if (err == null) {
                    db.markPushDone(acct, name, since)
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
        if (yieldStop && added > 0) SyncEngine.setMoreWork(true)
        return added
    }
}
