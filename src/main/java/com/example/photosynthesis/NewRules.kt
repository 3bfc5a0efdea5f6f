/*
 * Saves or removes a folder's chosen policy, updates its withdraw setting, then returns every
 * stored policy.
 */
package com.example.photosynthesis

import androidx.compose.runtime.MutableState

internal suspend fun newRules(chosenMode: String?, db: SentDb, chosenSide: Int, chosenPush: Boolean, chosenTargets: String, someRemoved: Boolean, pushedBefore: Boolean, chosenWithdraw: String?, path: MutableState<String?>): Map<String, FolderRule> {
        // The dialog saves only once a folder and a mode are chosen.
        val folder = path.value!!
        // INHERIT drops the folder's own policy; otherwise push is stored true only for SHARED or
        // NAS_REDUCE.
        if (chosenMode == "INHERIT") db.deletePolicy(folder) else db.setPolicy(
            folder, chosenMode!!, chosenSide, System.currentTimeMillis() / 1000,
            chosenPush && (chosenMode == "SHARED" || chosenMode == "NAS_REDUCE"),
            chosenTargets
        )
        val nowPushing = chosenMode != "INHERIT" && chosenPush &&
            (chosenMode == "SHARED" || chosenMode == "NAS_REDUCE")
        // Withdraw clears when pushing continues with nothing removed; otherwise, if it pushed
        // before, KEEP clears it and any other choice is stored, defaulting to ASK.
        if (nowPushing && !someRemoved) db.clearWithdraw(folder)
        else if (pushedBefore) {
            if (chosenWithdraw == "KEEP") db.clearWithdraw(folder)
            else db.setWithdraw(folder, chosenWithdraw ?: "ASK", System.currentTimeMillis() / 1000)
        }
        return db.allPolicies()
    }
