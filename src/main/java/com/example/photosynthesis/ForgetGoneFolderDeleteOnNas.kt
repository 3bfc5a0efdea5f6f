package com.example.photosynthesis

import android.content.Context

import androidx.compose.runtime.MutableState

suspend fun forgetGoneFolderDeleteOnNas(
    context: Context,
    g: RenameProposals.Proposal,
    goneMsg: MutableState<String>,
    goneBusy: MutableState<Boolean>,
    goneTick: MutableState<Int>
) {
    // The same as the keep-on-NAS variant, but passes true to forgetGoneFolder.
    goneMsg.value = SyncEngine.forgetGoneFolder(context, g.old, true)
    goneBusy.value = false
    goneTick.value += 1
}
