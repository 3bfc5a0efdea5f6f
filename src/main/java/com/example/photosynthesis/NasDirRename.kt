package com.example.photosynthesis

import android.content.Context
import androidx.compose.runtime.MutableState

/** Renames the user directory on the NAS and shows the engine's
 *  result message. */
suspend fun renameUserDirAndReport(
    context: Context,
    nasDirNew: MutableState<String>,
    nasDirMsg: MutableState<String>,
    nasDirBusy: MutableState<Boolean>,
) {
    // Whatever string the engine returns is shown unchanged.
    nasDirMsg.value = TrashEngine.renameUserDir(context, nasDirNew.value)
    nasDirBusy.value = false
}
