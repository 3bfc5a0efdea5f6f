/*
 * Forgets a gone folder with false passed to forgetGoneFolder and shows the message it returns. It
 * then clears the busy flag and bumps the tick.
 */
package com.example.photosynthesis

import android.content.Context

import androidx.compose.runtime.MutableState

suspend fun forgetGoneFolderKeepOnNas(
    context: Context,
    g: RenameProposals.Proposal,
    goneMsg: MutableState<String>,
    goneBusy: MutableState<Boolean>,
    goneTick: MutableState<Int>
) {
    goneMsg.value = SyncEngine.forgetGoneFolder(context, g.old, false)
    goneBusy.value = false
    goneTick.value += 1
}
