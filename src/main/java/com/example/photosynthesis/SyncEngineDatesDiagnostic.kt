package com.example.photosynthesis

import android.content.Context
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Diagnostic des dates de prise de vue. Pour chaque média local des dossiers non gérés :
 *  - compte ceux sans DATE_TAKEN ;
 *  - s'il est déjà envoyé et que [SyncEngine.needsDateEntry] le demande, on consulte
 *    l'index des dates du dossier NAS de destination : absent ou à 0 = date manquante.
 *
 * Mode diagnostic seul (fix = false) : aucune écriture. Mode fix : pour chaque dossier NAS
 * concerné, ajout de toutes les dates manquantes via [TrashEngine.addDates].
 */
internal suspend fun SyncEngine.datesDiagnostic(
    context: Context, fix: Boolean, onProgress: (String) -> Unit,
): String {
    val db = SentDb(context)
    // Exclut les dossiers gérés par la pipeline.
    val photos = SyncEngine.listMedia(
        context, AppSettings(context).folders.filterNot(ReduceEngine::isManagedFolder).toSet(),
    )
    val sent = db.allSentIds()
    var noTaken = 0
    var needing = 0      // envoyé et nécessitant encore une entrée de date
    var missing = 0      // needing ET absent de l'index (à 0 ou pas d'entrée)
    var unreadable = 0   // needing ET index illisible
    var added = 0

    val missingByLeaf = HashMap<String, HashMap<String, Long>>()   // feuille NAS → nom → date
    val indexByLeaf = HashMap<String, Map<String, Long>?>()        // null = illisible

    photos.forEachIndexed { i, p ->
        coroutineContext.ensureActive()
        // Progress is reported at items 0, 50, 100 and so on.
        if (i % 50 == 0) onProgress(SyncEngine.tr(context, R.string.dates_progress, i, photos.size))
        // Counted for every listed media, before the sent filter.
        if (p.dateTaken <= 0) noTaken++
        if (p.id !in sent || !SyncEngine.needsDateEntry(context, p)) return@forEachIndexed
        needing++
        // Feuille NAS enregistrée à l'envoi, sinon celle du dossier actuel.
        val leaf = db.nasLeafFor(p.id) ?: SyncEngine.nasLeafOf(context, p.folder)
        // A readable index is read once per leaf and reused for later media.
        val index = indexByLeaf.getOrPut(leaf) { TrashEngine.readDatesIndex(context, leaf) }
        // An unreadable index counts toward needing but never toward missing, so nothing is queued
        // for the fix on that leaf.
        if (index == null) { unreadable++; return@forEachIndexed }
        if ((index[p.name] ?: 0L) <= 0L) {
            missing++
            // Date à rejouer : DATE_TAKEN, sinon DATE_ADDED (secondes → ms).
            val ms = if (p.dateTaken > 0) p.dateTaken else p.dateAdded * 1000
            missingByLeaf.getOrPut(leaf) { HashMap() }[p.name] = ms
        }
    }

    if (fix) for ((leaf, entries) in missingByLeaf) {
        coroutineContext.ensureActive()
        onProgress(SyncEngine.tr(context, R.string.dates_fixing, leaf))
        // added grows by the whole leaf batch only when addDates returns true; a failed leaf adds
        // nothing.
        if (TrashEngine.addDates(context, entries, arrayOf(leaf))) added += entries.size
    }

    var report = SyncEngine.tr(
        context, R.string.dates_report, photos.size, noTaken, needing, missing, unreadable,
    )
    if (fix) report += " " + SyncEngine.tr(context, R.string.dates_fixed, added)
    return report
}
