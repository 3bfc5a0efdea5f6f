package com.example.photosynthesis

import android.content.Context
import androidx.compose.runtime.MutableState

suspend fun uploadLogAndReport(context: Context, logMsg: MutableState<String>) {
    // A non-null result is the error message of a failed upload.
    val msg = RunLog.uploadToNas(context, true)
    // Either outcome overwrites logMsg; the failure text embeds the returned message.
    logMsg.value = if (msg != null) context.getString(R.string.ui_failed_msg, msg) else context.getString(R.string.ui_log_copied)
}
