/*
 * Removes a pending withdrawal's received items and shows the removed count, plus a suffix when
 * some items still need confirmation. On Android 11 and later those items go to the BatchDeleter.
 * withdrawTick is then incremented.
 */
package com.example.photosynthesis

import android.content.Context
import android.os.Build
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

// Removes the items of a pending withdrawal, then bumps withdrawTick.
internal suspend fun withdrawalRemove(
    context: Context,
    p: RulesSync.PendingWithdrawal,
    deleter: BatchDeleter,
    withdrawMsg: MutableState<String>,
    withdrawTick: MutableIntState,
) {
    val r = SyncEngine.removeReceived(context, p.items)
    val msg = context.getString(R.string.c_removed_n, r.deleted)
    val tail = if (r.needConfirm.isEmpty()) "" else context.getString(R.string.c_need_confirm, r.needConfirm.size)
    withdrawMsg.value = msg + tail
    // Below API 30, items needing confirmation are only counted in the message.
    if (r.needConfirm.isNotEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        // The deleter's callback replaces the message.
        deleter.delete(r.needConfirm) { given -> withdrawMsg.value = given }
    }
    withdrawTick.intValue = withdrawTick.intValue + 1
}
