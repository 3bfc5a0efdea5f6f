package com.example.photosynthesis

import android.content.ContentValues
import android.content.Context
import android.os.Environment
import android.provider.MediaStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Gestionnaire de liens phone ⇄ NAS.
 *
 * [analyze] compare, en lecture pure, ce que SentDb croit avoir envoyé avec
 * les fichiers et la corbeille du NAS et dresse la liste des anomalies :
 *
 *  - [Found] : le fichier est au NAS mais SentDb ne le sait pas.
 *  - [MissingOnNas] : SentDb le croit envoyé mais il n'est ni au NAS ni en corbeille.
 *  - [ReducedOnly] : version réduite dont l'original n'est plus au NAS
 *    (éventuellement encore en corbeille).
 *  - [Relink] : version réduite sans lien mais avec un unique candidat au NAS.
 *  - orphelins : version réduite sans lien ni candidat.
 */
object LinksEngine {

    class Found(val item: MediaItem, val leaf: String, val nasName: String)
    class MissingOnNas(val item: MediaItem, val leaf: String)
    class ReducedOnly(
        val item: MediaItem,
        val reducedUri: String,
        val leaf: String,
        val nasName: String,
        val trash: TrashEntry?
    )
    class Relink(val item: MediaItem, val leaf: String, val nasName: String)

    class Report(
        val error: String?,            // non null : analyse impossible, rien d'autre ne compte
        val phoneCount: Int,
        val nasCount: Int,
        val found: List<Found>,
        val missing: List<MissingOnNas>,
        val reducedOnly: List<ReducedOnly>,
        val orphans: List<MediaItem>,
        val relink: List<Relink> = emptyList()  // réduits sans lien mais avec un candidat unique au NAS
    ) {
        /**
         * Error reports carry empty lists and so also count as clean; check error first.
         */
        val isClean: Boolean
            get() = found.isEmpty() && missing.isEmpty() && reducedOnly.isEmpty() &&
                orphans.isEmpty() && relink.isEmpty()

        /** Copie du rapport avec d'autres listes ; erreur et compteurs conservés. */
        fun with(
            found: List<Found> = this.found,
            missing: List<MissingOnNas> = this.missing,
            reducedOnly: List<ReducedOnly> = this.reducedOnly,
            orphans: List<MediaItem> = this.orphans,
            relink: List<Relink> = this.relink
        ): Report = Report(error, phoneCount, nasCount, found, missing, reducedOnly, orphans, relink)
    }

    /** Analyse de lecture pure. [onProgress] reçoit des messages d'étape.
     *  @throws kotlinx.coroutines.CancellationException annulation de la coroutine (à relancer). */
    suspend fun analyze(context: Context, onProgress: (String) -> Unit): Report =
        withContext(Dispatchers.IO) {
            val db = SentDb(context)

            onProgress(AppLocale.str(context, R.string.lnk_read_phone))
            val all = SyncEngine.listMedia(context, emptySet(), listOf("")) // tout, tel quel

            onProgress(AppLocale.str(context, R.string.lnk_read_nas))
            val nas = try {
                TrashEngine.listNasFilesWithMeta(context)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                return@withContext Report(
                    AppLocale.str(context, R.string.lnk_nas_down, e.message ?: ""),
                    all.size, 0, emptyList(), emptyList(), emptyList(), emptyList()
                )
            }
            val nasFiles = nas.first
            val nasMeta = nas.second

            val trash = try {
                TrashEngine.list(context)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                return@withContext Report(
                    AppLocale.str(context, R.string.lnk_nas_down, e.message ?: ""),
                    all.size, 0, emptyList(), emptyList(), emptyList(), emptyList()
                )
            }

            // Des envois en DB mais un NAS vu vide : on ne conclut rien.
            val sentRows = db.allSentRows()
            // With sent rows but an empty NAS listing, every send would otherwise be reported
            // missing and applyResend would unmark them all, so the analysis stops here with
            // nasCount 0.
            if (nasFiles.isEmpty() && sentRows.isNotEmpty()) {
                return@withContext Report(
                    AppLocale.str(context, R.string.lnk_nas_empty),
                    all.size, 0, emptyList(), emptyList(), emptyList(), emptyList()
                )
            }

            onProgress(AppLocale.str(context, R.string.lnk_compare))
            val nasKeys = nasFiles.map { "${it.first}/${it.second}" }.toHashSet()
            val nasByNameSize = HashMap<Pair<String, Long>, MutableList<Pair<String, String>>>()
            for ((leaf, name) in nasFiles) {
                // Files without metadata have no known size, so they never become name+size
                // candidates.
                val m = nasMeta["$leaf/$name"] ?: continue
                nasByNameSize.getOrPut(name to m.first) { mutableListOf() }.add(leaf to name)
            }
            val sentIds = sentRows.map { it.id }.toHashSet()
            val statuses = db.allStatuses()
            val byId = all.associateBy { it.id }
            val nasLeaves = db.allNasLeaves()
            val trashKeys = trash.map { "${it.leaf}/${it.originalName}" }.toHashSet()

            // Ce que le téléphone croit envoyé au NAS.
            val missing = ArrayList<MissingOnNas>()
            // Keys are added for every send whose media is still on the phone, including
            // NAS_TRASHED ones and ones present on the NAS, so that the reduced pass below skips
            // originals already handled here.
            var presentKeys = HashSet<String>()          // clés (leaf/nom) attendues pour les envois encore sur le téléphone
            for (row in sentRows) {
                // Sends whose media is gone from the phone are ignored: not missing, and their key
                // stays out of presentKeys.
                val item = byId[row.id] ?: continue
                // A recorded leaf takes precedence; the folder mapping is used only when none was
                // stored.
                val leaf = nasLeaves[row.id] ?: SyncEngine.nasLeafOf(context, item.folder)
                val key = "$leaf/${row.name}"
                presentKeys.add(key)
                if (statuses[row.id] == "NAS_TRASHED") continue
                // A copy in the NAS trash counts as present, so it is not reported missing.
                if (key !in nasKeys && key !in trashKeys) missing.add(MissingOnNas(item, leaf))
            }

            // Ce que le NAS contient sans que SentDb le sache.
            val found = ArrayList<Found>()
            val reducedItems = all.filter { isReducedFile(it) }
            val reducedIds = reducedItems.map { it.id }.toHashSet()
            // Reduced files and managed folders are excluded, so they are never matched as
            // originals.
            val originals = all.filter { it.id !in reducedIds && !ReduceEngine.isManagedFolder(it.folder) }
            val nameCount = originals.groupingBy { it.name to it.size }.eachCount()
            for (item in originals) {
                if (item.id in sentIds || statuses[item.id] == "LOCAL_ONLY") continue
                // A size of zero or less cannot be compared, so nothing is concluded.
                if (item.size <= 0L) continue          // fichier indisponible : ne rien conclure
                val leaf = SyncEngine.nasLeafOf(context, item.folder)
                val sizeHere = nasMeta["$leaf/${item.name}"]
                // The first metadata component is the size in bytes; same folder, name and size is
                // a direct match.
                if (sizeHere?.first == item.size) {    // nom+dossier+taille identiques
                    found.add(Found(item, leaf, item.name))
                    continue
                }
                // Nom+taille uniques au téléphone ET un seul candidat de même
                // nom+taille au NAS : on rattache à ce candidat.
                if (nameCount[item.name to item.size] == 1) {
                    val cands = nasByNameSize[item.name to item.size]
                    // Zero or several NAS candidates is ambiguous: the item is reported nowhere.
                    if (cands != null && cands.size == 1) {
                        found.add(Found(item, cands[0].first, cands[0].second))
                    }
                }
            }

            // Réduits liés : un original déjà attendu par un envoi (presentKeys)
            // est signalé via missing, on ne le signale pas une seconde fois.
            val idx = db.reducedIndex()
            val reducedOnly = ArrayList<ReducedOnly>()
            val orphans = ArrayList<MediaItem>()
            val relink = ArrayList<Relink>()

            // Index NAS par dossier+nom de base, puis par nom de base seul :
            // candidats pour rattacher un réduit sans lien.
            val nasByBase = HashMap<String, MutableList<Pair<String, String>>>()
            val nasByBaseOnly = HashMap<String, MutableList<Pair<String, String>>>()
            for ((leaf, name) in nasFiles) {
                // Without a dot the whole name is the base; "a.b.heic" gives "a.b".
                val base = name.substringBeforeLast('.')
                nasByBase.getOrPut("$leaf/$base") { mutableListOf() }.add(leaf to name)
                nasByBaseOnly.getOrPut(base) { mutableListOf() }.add(leaf to name)
            }

            for (r in reducedItems) {
                // The index is keyed by kind and id, so an image and a video sharing an id stay
                // distinct.
                val link = idx[r.isVideo to r.id]
                if (link == null) {
                    // Pas de lien en DB : candidat si exactement un fichier NAS a le
                    // même nom de base (même dossier d'abord, sinon n'importe où)
                    // ET le même genre image/vidéo.
                    val base = ReduceEngine.originalBaseName(r.name)
                    val leafDir = SyncEngine.nasLeafOf(context, r.folder)
                    var cands: List<Pair<String, String>> = nasByBase["$leafDir/$base"] ?: emptyList()
                    // The fallback applies only when the same folder has no base-name match at
                    // all; same-folder matches of the wrong type still lead to an orphan below.
                    if (cands.isEmpty()) cands = nasByBaseOnly[base] ?: emptyList()
                    val typed = cands.filter { TrashEngine.isVideoName(it.second) == r.isVideo }
                    if (typed.size == 1)
                        relink.add(Relink(r, typed[0].first, typed[0].second))
                    else
                        orphans.add(r)                 // ni lien ni candidat
                    continue
                }
                // The first component is the reduced file's URI, reused as reducedUri below.
                val (_, leaf, origName) = link
                if ("$leaf/$origName" in nasKeys) continue                       // ok
                if ("$leaf/$origName" in presentKeys) continue                   // déjà signalé (missing)
                // Null when the original is not in the NAS trash; restoreOriginals then skips the
                // entry.
                val t = trash.firstOrNull { it.leaf == leaf && it.originalName == origName }
                reducedOnly.add(ReducedOnly(r, link.first, leaf, origName, t))
            }

            RunLog.tag(context, "liens", AppLocale.str(context, 
                R.string.lnk_log_analyze,
                found.size, missing.size, reducedOnly.size, relink.size, orphans.size
            ))
            // nasCount is the number of live NAS files, trash excluded.
            Report(null, all.size, nasFiles.size, found, missing, reducedOnly, orphans, relink)
        }

    /**
     * Anything under the Pictures or Movies PhotoSynthesis folders is reduced regardless of name;
     * the name test never applies under DCIM/PhotoSynthesis.
     */
    private fun isReducedFile(i: MediaItem): Boolean =
        i.folder.startsWith("Pictures/PhotoSynthesis/") ||
            i.folder.startsWith("Movies/PhotoSynthesis/") ||
            (ReduceEngine.isReducedName(i.name) && !i.folder.startsWith("DCIM/PhotoSynthesis/"))

    // --- Actions ---

    /** Rattache des fichiers déjà présents au NAS en les marquant envoyés dans SentDb. */
    suspend fun applyFound(context: Context, list: List<Found>): Int = withContext(Dispatchers.IO) {
        val db = SentDb(context)
        // Analysis only matches identical names, so nasName equals the phone name; only the leaf
        // may differ.
        for (f in list) db.markSent(f.item.id, f.nasName, f.item.folder, f.leaf, f.item.size, f.item.dateTaken)
        RunLog.tag(context, "liens", AppLocale.str(context, R.string.lnk_log_linked, list.size))
        list.size
    }

    suspend fun applyRelink(context: Context, list: List<Relink>): Int = withContext(Dispatchers.IO) {
        val db = SentDb(context)
        // The reduced link is keyed by baseUri, the same form as reducedUri in ReducedOnly.
        for (r in list) db.markReduced(r.item.baseUri.toString(), r.leaf, r.nasName)
        RunLog.tag(context, "liens", AppLocale.str(context, R.string.lnk_log_relinked, list.size))
        list.size
    }

    /** Retire de SentDb les envois disparus du NAS. */
    suspend fun applyResend(context: Context, list: List<MissingOnNas>): Int = withContext(Dispatchers.IO) {
        val db = SentDb(context)
        for (m in list) db.unmarkSent(m.item.id)
        RunLog.tag(context, "liens", AppLocale.str(context, R.string.lnk_log_resend, list.size))
        list.size
    }

    /** Restaure depuis la corbeille NAS les originaux des réduits ; renvoie (réussis, erreurs). */
    suspend fun restoreOriginals(context: Context, list: List<ReducedOnly>): Pair<List<ReducedOnly>, List<String>> =
        withContext(Dispatchers.IO) {
            val ok = ArrayList<ReducedOnly>()
            val errors = ArrayList<String>()
            for (r in list) {
                // Entries without a trash copy appear in neither the success nor the error list.
                val t = r.trash ?: continue
                val err = TrashEngine.restore(context, t)
                // Restore returns null on success, otherwise an error text.
                if (err == null) ok.add(r) else errors.add(AppLocale.str(context, R.string.lnk_name_err, r.nasName, err))
            }
            RunLog.tag(context, "liens", AppLocale.str(context, R.string.lnk_log_restored, ok.size))
            ok to errors
        }

    /** Efface le marquage du réduit et, s'il existe, l'original en corbeille NAS. */
    suspend fun finishDeleteEverywhere(context: Context, list: List<ReducedOnly>): Unit = withContext(Dispatchers.IO) {
        val db = SentDb(context)
        for (r in list) {
            // The database link is removed even when there is no trash copy to delete.
            db.deleteReduced(r.reducedUri)
            r.trash?.let { TrashEngine.deleteForever(context, it) }
        }
        RunLog.tag(context, "liens", AppLocale.str(context, R.string.lnk_log_deleted_all, list.size))
    }

    /** Ne fait que journaliser le nombre d'orphelins ; rien n'est effacé. */
    suspend fun logDeletedOrphans(context: Context, list: List<MediaItem>): Unit = withContext(Dispatchers.IO) {
        RunLog.tag(context, "liens", AppLocale.str(context, R.string.lnk_log_orph_deleted, list.size))
    }

    /** Enregistre un rapport texte des anomalies dans Téléchargements. */
    suspend fun exportReport(context: Context, r: Report): String = withContext(Dispatchers.IO) {
        try {
            val sb = StringBuilder()
            sb.append(AppLocale.str(context, R.string.lnk_exp_title,
                SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US).format(Date()))).append('\n')
            sb.append(AppLocale.str(context, R.string.lnk_exp_counts, r.phoneCount, r.nasCount)).append('\n')
            sb.append("\n").append(AppLocale.str(context, R.string.lnk_exp_found, r.found.size)).append('\n')
            for (f in r.found) sb.append(f.item.folder + f.item.name + "  ->  " + f.leaf + "/" + f.nasName).append('\n')
            sb.append("\n").append(AppLocale.str(context, R.string.lnk_exp_missing, r.missing.size)).append('\n')
            for (m in r.missing) sb.append(m.item.folder + m.item.name + "  " + AppLocale.str(context, R.string.lnk_exp_expected, m.leaf)).append('\n')
            sb.append("\n").append(AppLocale.str(context, R.string.lnk_exp_reduced, r.reducedOnly.size)).append('\n')
            for (x in r.reducedOnly) sb.append(x.item.folder + x.item.name + "  " + AppLocale.str(context, R.string.lnk_exp_original, x.leaf + "/" + x.nasName) + (if (x.trash != null) "  " + AppLocale.str(context, R.string.lnk_exp_in_trash) else "")).append('\n')
            sb.append("\n").append(AppLocale.str(context, R.string.lnk_exp_relink, r.relink.size)).append('\n')
            for (x in r.relink) sb.append(x.item.folder + x.item.name + "  ->  " + x.leaf + "/" + x.nasName).append('\n')
            sb.append("\n").append(AppLocale.str(context, R.string.lnk_exp_orphans, r.orphans.size)).append('\n')
            for (o in r.orphans) sb.append(o.folder + o.name).append('\n')

            // An empty device name falls back to "appareil" so the file name keeps its shape.
            val device = AppSettings(context).deviceName.ifEmpty { "appareil" }
            val name = ("PhotoSynthesis_liens_" + device + "_" +
                SimpleDateFormat("yyyyMMdd_HHmm", Locale.US).format(Date()) + ".txt").replace(' ', '_')
            val values = ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME, name)
                put(MediaStore.Downloads.MIME_TYPE, "text/plain")
                put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
            }
            // MediaStore.Downloads and RELATIVE_PATH need API 29 or later; a null insert returns a
            // message without writing anything.
            val uri = context.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                ?: return@withContext AppLocale.str(context, R.string.lnk_exp_no_file)
            context.contentResolver.openOutputStream(uri)?.use { it.write(sb.toString().toByteArray(Charsets.UTF_8)) }
            AppLocale.str(context, R.string.lnk_exp_saved, name)
        } catch (e: Exception) {
            AppLocale.str(context, R.string.lnk_exp_fail, e.message ?: "")
        }
    }
}
