package com.example.photosynthesis

import androidx.compose.runtime.MutableState

/**
 * INHERIT deletes the policy; any other mode stores it with a seconds timestamp.
 */
internal suspend fun newRules(chosenMode: String, db: SentDb, chosenSide: Int, chosenPush: Boolean, chosenTargets: String, someRemoved: Boolean, pushedBefore: Boolean, chosenWithdraw: String, path: MutableState<String>): Map<String, FolderRule> {
        if (chosenMode == "INHERIT") db.deletePolicy(path.value) else db.setPolicy(
            path.value, chosenMode, chosenSide, System.currentTimeMillis() / 1000,
            chosenPush && (chosenMode == "SHARED" || chosenMode == "NAS_REDUCE"),
            chosenTargets
        )
        // Mirrors the push flag stored above; INHERIT never pushes.
        val nowPushing = chosenMode != "INHERIT" && chosenPush &&
            (chosenMode == "SHARED" || chosenMode == "NAS_REDUCE")
        // Withdraw is cleared while pushing with nothing removed; otherwise only a previously
        // pushed folder records one, KEEP meaning none.
        if (nowPushing && !someRemoved) db.clearWithdraw(path.value)
        else if (pushedBefore) {
            if (chosenWithdraw == "KEEP") db.clearWithdraw(path.value)
            else db.setWithdraw(path.value, chosenWithdraw, System.currentTimeMillis() / 1000)
        }
        return db.allPolicies()
    }
