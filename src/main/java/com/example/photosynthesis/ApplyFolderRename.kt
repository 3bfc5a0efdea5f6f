package com.example.photosynthesis

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Kernoperation des „Verschieben“-Flusses: einen Zielordner umbenennen.
 *
 * Rückgabewert: ob die Umbenennung am NAS-Share durchging (oder dort nichts zu
 * tun war); der Lokal-Ordner ist in jedem Fall umgezogen.
 *
 * Am NAS wird nur umbenannt, wenn sich altes und neues Verzeichnis unterscheiden
 * und das NAS erreichbar ist ([NasLink.resolve]); die Umbenennung selbst erledigt
 * [TrashEngine.renameLeaf]. Das Ergebnis wird mit [SentDb.renameFolder] vermerkt.
 */
suspend fun SyncEngine.applyFolderRenameWork(context: Context, old: String, newFolder: String): Boolean =
    withContext(Dispatchers.IO) {
        val settings = AppSettings(context)
        val db = SentDb(context)
        val oldLeaf = nasLeafOf(context, old)
        val newLeaf = nasLeafOf(context, newFolder)

        // true = kein NAS-Rest zu beseitigen (erledigt oder gar nicht nötig).
        var nasOk = true
        if (oldLeaf != newLeaf) {
            // NAS nicht erreichbar → am NAS bleibt etwas liegen.
            nasOk = if (!NasLink.resolve(context)) {
                false
            } else {
                TrashEngine.renameLeaf(
                    context, oldLeaf, newLeaf, RulesSync.otherUsers(context)
                )
            }
        }

        db.renameFolder(old, newFolder, oldLeaf, newLeaf, nasOk)
        settings.folders = settings.folders.minus(old).plus(newFolder)
        // Ein Vorschlag für den alten Namen ist damit erledigt.
        RenameProposals.remove(settings, old)
        RunLog.tag(
            context, tr(context, R.string.eng_tag_move),
            tr(
                context, R.string.eng_log_folder_renamed, old.trim(), newFolder.trim(),
                0, 0, if (nasOk) 1 else 0,
            ),
        )
        nasOk
    }
