/*
 * Renames a proposal's old folder to the currently chosen target, reports the outcome as a
 * message, then clears the busy flag and bumps the tick.
 */
package com.example.photosynthesis

import android.content.Context

import androidx.compose.runtime.MutableState

suspend fun applyGoneRename(
    context: Context,
    g: RenameProposals.Proposal,
    goneTarget: MutableState<String>,
    goneMsg: MutableState<String>,
    goneBusy: MutableState<Boolean>,
    goneTick: MutableState<Int>
) {
    val ok = SyncEngine.applyFolderRename(context, g.old, goneTarget.value)
    // A false result picks the slow-done text, not an error text.
    goneMsg.value = context.getString(if (ok) R.string.ren_done else R.string.ren_done_slow)
    goneBusy.value = false
    goneTick.value += 1
}
