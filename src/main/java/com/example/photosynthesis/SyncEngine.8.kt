package com.example.photosynthesis

import android.content.Context
import kotlinx.coroutines.ensureActive
import kotlin.coroutines.coroutineContext

object SyncEngine {

    private fun readyMessage(context: Context, n: Int): String =
        tr(context, R.string.eng_ready, n)

    private suspend fun relocateMoved(
        context: Context, db: SentDb, photos: List<MediaItem>,
        onProgress: (String) -> Unit,
    ): Int {
        // Sent photos whose local folder changed since they were sent get their NAS original moved along.
        val sent = db.allSentFolders(); val statuses = db.allStatuses(); val policies = db.allPolicies()
        var moved = 0; var relocated = 0
        for (p in photos) {
            val oldFolder = sent[p.id] ?: continue
            val oldN = FolderPolicy.norm(oldFolder); val newN = FolderPolicy.norm(p.folder)
            if (newN.isEmpty() || oldN.isEmpty() || newN == oldN) continue
            // Cap on the number of relocations handled per pass.
            if (relocated >= 200) break
            // Cancellation is checked only for photos that need relocating, so a cancelled job
            // stops before the next move.
            coroutineContext.ensureActive()
            relocated++; onProgress(tr(context, R.string.eng_prog_relocate, p.name))

            // The recorded NAS leaf takes precedence; the old folder is used only when no leaf was
            // stored.
            val fromLeaf = db.nasLeafFor(p.id) ?: nasLeafOf(context, oldFolder)
            val toLeaf = nasLeafOf(context, p.folder)
            // Leaf where the original sits after this step.
            var leaf = fromLeaf
            if (fromLeaf == toLeaf) {
                // Same leaf: the file stays put, only the sent record is refreshed.
                db.markSent(p.id, p.name, p.folder, toLeaf, p.size, p.dateTaken)
            } else {
                // On failure neither the sent record nor the leaf changes, so the trash step below
                // still targets fromLeaf.
                val err = TrashEngine.moveOriginal(context, fromLeaf, toLeaf, p.name)
                if (err == null) { leaf = toLeaf; db.markSent(p.id, p.name, p.folder, toLeaf, p.size, p.dateTaken); moved++
                    // Move the reduced copy along with the original.
                    db.relocateReduced(fromLeaf, toLeaf, p.name)
                }
            }

            // Photos without a status yet get the rule of their new folder applied.
            if (statuses[p.id] == null) {
                // Folders without an effective policy get no status.
                val rule = FolderPolicy.effective(policies, p.folder)?.mode ?: continue
                when (rule) {
                    "NAS_DELETE", "NAS_REDUCE" ->
                        db.setStatus(listOf(p.id), FolderPolicy.effective(policies, p.folder)!!.mode)
                    "LOCAL_ONLY" -> {
                        // An absent file on the NAS counts the same as a successful move.
                        val err = TrashEngine.moveToTrash(context, leaf, p.name,
                            FolderPolicy.describe(context, policies, p.folder))
                        // Any other error leaves the sent record in place and the status unset.
                        if (err == null || NasLink.isAbsentMessage(context, err)) {
                            db.unmarkSent(p.id)
                            db.setStatus(listOf(p.id), "LOCAL_ONLY")
                        }
                    }
                    else -> {}
                }
            }
        }
        // Counts only files actually moved; same-leaf refreshes and failed moves are left out,
        // though both count toward the cap.
        return moved
    }
}
