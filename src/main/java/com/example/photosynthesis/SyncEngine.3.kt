package com.example.photosynthesis

import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

object SyncEngine {

    private val collections = listOf(
        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
        MediaStore.Video.Media.EXTERNAL_CONTENT_URI
    )

    private val lastRenames = CopyOnWriteArrayList<Pair<String, String>>()

    suspend fun detectRenamedFolders(context: Context, db: SentDb): Int {
        val settings = AppSettings(context)
        val folders = settings.folders
            .filter { !ReduceEngine.isManagedFolder(it) }
            .sorted()
        if (folders.isEmpty()) return 0
        val sentRows = db.allSentRows()
        if (sentRows.isEmpty()) return 0

        val stateFolders = db.allSentFolders()
        val updates = db.allStatuses()

        val sentIds = sentRows.mapTo(HashSet()) { it.id }
        val localOnlyIds = db.idsWithStatus("LOCAL_ONLY")
        val allPolicies = db.allPolicies()
        val seenInGlobal = HashSet<Long>()

        var created = 0
        val nasOnlyDoneIds = db.nasOnlyDone()
        for (folder in folders) {
            currentCoroutineContext().ensureActive()
            val folderNorm = FolderPolicy.norm(folder)
            val folderRows = sentRows.filter {
                stateFolders[it.id]?.let { f -> FolderPolicy.norm(f) == folderNorm } == true &&
                    it.id !in nasOnlyDoneIds
            }
            if (folderRows.isEmpty()) {
                if (RenameProposals.list(settings).any { it.old == folder }) {
                    RenameProposals.remove(settings, folder)
                }
                continue
            }

            val liveHere = listMedia(context, setOf(folder))
            if (liveHere.isNotEmpty()) {
                if (RenameProposals.list(settings).any { it.old == folder }) {
                    RenameProposals.remove(settings, folder)
                }
                continue
            }

            // Si toda la carpeta vacía ya fue migrada a NAS, no es rename.
            val transferred = setOf("NAS_READY", "NAS_DELETE", "NAS_REDUCE", "NAS_TRASHED")
            if (folderRows.all { updates[it.id] in transferred }) {
                continue
            }

            // No recuperar carpetas cuya policy las migra a NAS/eliminación (rename no aplica).
            val policy = FolderPolicy.effective(allPolicies, folder)?.mode
            if (policy == "NAS_DELETE" || policy == "NAS_REDUCE") {
                RenameProposals.remove(settings, folder)
                continue
            }
            if (RenameProposals.ignored(settings).contains(folderNorm)) {
                RenameProposals.remove(settings, folder)
                continue
            }

            // Match por id (cheap path) O por (name, size) como fallback de integridad.
            // Construimos global UNA SOLA VEZ por carpeta usando solo los nombres de SU folderRows.
            val namesInFolder = folderRows.map { it.name }.distinct()
            val global = ArrayList<MediaItem>()
            for (chunk in namesInFolder.chunked(100)) {
                for (uri in collections) {
                    val proj = arrayOf(
                        MediaStore.MediaColumns._ID,
                        MediaStore.MediaColumns.DISPLAY_NAME,
                        MediaStore.MediaColumns.RELATIVE_PATH,
                        MediaStore.MediaColumns.DATE_ADDED,
                        MediaStore.MediaColumns.DATE_TAKEN,
                        MediaStore.MediaColumns.SIZE
                    )
                    val selection = "${MediaStore.MediaColumns.DISPLAY_NAME} IN (${chunk.joinToString(",") { "?" }})"
                    context.contentResolver.query(uri, proj, selection, chunk.toTypedArray(), null)?.use { c ->
                        // Columnas leídas por posición según el orden de proj.
                        while (c.moveToNext()) {
                            val id = c.getLong(0)
                            val name = c.getString(1) ?: ""
                            val path = c.getString(2) ?: ""
                            val date = c.getLong(3)
                            val taken = c.getLong(4).takeIf { it > 0 } ?: (date * 1000L)
                            global.add(
                                MediaItem(
                                    id, name, "", path,
                                    Uri.EMPTY, Uri.EMPTY,
                                    uri == MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                    date, taken,
                                    c.getLong(5)
                                )
                            )
                        }
                    }
                }
            }
            val byName = global.groupBy { it.name }
            global.forEach { seenInGlobal.add(it.id) }

            // Voto: cada fila vota como mucho por la carpeta donde aparece su archivo.
            val votes = HashMap<String, Int>()
            for (sentRow in folderRows) {
                val candidates = byName[sentRow.name] ?: emptyList()
                val matches = candidates.filter {
                    it.folder.isNotEmpty() &&
                        FolderPolicy.norm(it.folder) != folderNorm &&
                        !ReduceEngine.isManagedFolder(it.folder)
                }
                // 1) match por id (basta — el LONG id es único)
                var winner = matches.firstOrNull { it.id == sentRow.id }
                // 2) fallback nombre+tamaño SOLO si NO se vio en global por id (id removido):
                if (winner == null) {
                    winner = matches.filter {
                        sentRow.id !in seenInGlobal &&
                            (sentRow.size <= 0 || it.size == sentRow.size) &&
                            it.id !in sentIds &&
                            it.id !in localOnlyIds
                    }.singleOrNull()
                }
                val finalWinner = winner ?: continue
                votes[finalWinner.folder] = (votes[finalWinner.folder] ?: 0) + 1
            }

            val top = votes.maxByOrNull { it.value }
            val pr = RenameProposals.Proposal(folder, top?.key ?: "", top?.value ?: 0, folderRows.size, System.currentTimeMillis())
            if (RenameProposals.add(settings, pr)) {
                RunLog.tag(context, tr(context, R.string.eng_tag_move),
                    tr(context, R.string.eng_log_gone_asked, folderNorm, folderRows.size, top?.key?.trim(*charArrayOf()) ?: "-", top?.value ?: 0))
                lastRenames.add(Pair(folder.trim(*charArrayOf()), top?.key ?: ""))
                created++
            }
        }
        return created
    }

}
