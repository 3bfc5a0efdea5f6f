package com.example.photosynthesis

import android.content.Context
import android.os.Build
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

// Expert reset of received items; items that need user confirmation go to the deleter.
internal suspend fun expertReset(
    context: Context,
    deleter: BatchDeleter,
    resetMsg: MutableState<String>,
    resetBusy: MutableState<Boolean>,
) {
    // A failure other than cancellation is shown and frees the control.
    val r = try {
        SyncEngine.resetReceived(context)
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        resetMsg.value = context.getString(R.string.mig_error, e.message ?: ""); resetBusy.value = false
        return
    }
    val msg = context.getString(R.string.ui_reset_removed, r.deleted)
        // The confirm count is always appended, even where it is never passed to the deleter.
        val tail = if (r.needConfirm.isEmpty()) "" else context.getString(R.string.c_need_confirm, r.needConfirm.size)
        resetMsg.value = msg + tail
        // Only API 30 and newer hand needConfirm to the deleter; its callback replaces the
        // message.
        if (r.needConfirm.isNotEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            deleter.delete(r.needConfirm) { given -> resetMsg.value = given }
        }
        resetBusy.value = false
}
