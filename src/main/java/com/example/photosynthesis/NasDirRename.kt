package com.example.photosynthesis

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Renames the user directory on the NAS and shows the engine's
 *  result message. */
suspend fun renameUserDirAndReport(
    context: Context,
    nasDirNew: MutableState<String>,
    nasDirMsg: MutableState<String>,
    nasDirBusy: MutableState<Boolean>,
) {
    // Whatever string the engine returns is shown unchanged.
    nasDirMsg.value = withContext(Dispatchers.IO) { TrashEngine.renameUserDir(context, nasDirNew.value) }
    nasDirBusy.value = false
}
