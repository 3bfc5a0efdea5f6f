package com.example.photosynthesis

import android.app.Activity
import android.content.Context
import androidx.compose.runtime.MutableState

/**
 * Suppr. orphelins terminée. [done] = fichiers effectivement supprimés.
 * [code] = RESULT_OK (tout supprimé) ou autre (demande système annulée, suppression partielle).
 * Dans tous les cas les orphelins supprimés sont oubliés localement et retirés du rapport en mémoire ;
 * le message indique s'il s'agit d'une suppression complète ou d'une annulation.
 */
internal suspend fun deleteOrphans(
    context: Context,
    done: List<MediaItem>,
    code: Int,
    reportState: MutableState<LinksEngine.Report?>,
    messageState: MutableState<String>,
    busyState: MutableState<Boolean>
) {
    LinksEngine.logDeletedOrphans(context, done)
    // A null report stays null. Otherwise the deleted items are removed from the orphan list even
    // when the request was cancelled.
    reportState.value = reportState.value?.with(orphans = reportState.value!!.orphans - done.toSet())
    messageState.value = if (code == Activity.RESULT_OK) context.getString(R.string.lnk_msg_orph_deleted, done.size) else context.getString(R.string.lnk_msg_orph_cancel, done.size)
    // Cleared only after the report and message are updated.
    busyState.value = false
}
