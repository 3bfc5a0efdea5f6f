/*
 * Builds the rename target options for a proposal.
 */
package com.example.photosynthesis

import android.content.Context

// Wybory docelowe: wszystkie foldery minus stary + podpowiedź najwyżej.
internal fun folderChoices(context: Context, g: RenameProposals.Proposal): List<String> {
    val all = SyncEngine.listFolders(context).filter { FolderPolicy.norm(it) != FolderPolicy.norm(g.old) }
    // Example: folders [a, b, c] with suggestion b give [b, a, c]. A suggestion that is not in the
    // list leaves the order unchanged.
    return if (g.suggested.isNotEmpty() && g.suggested in all)
        listOf(g.suggested) + all.filter { it != g.suggested } else all
}
