/*
 * Relinks the report's relink entries through LinksEngine, then updates the shown report and the
 * message state.
 */
package com.example.photosynthesis

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun linkVersions(context: Context, r: LinksEngine.Report, reportState: MutableState<LinksEngine.Report?>, messageState: MutableState<String>) {
    val n = LinksEngine.applyRelink(context, r.relink)
    // Only relink is emptied; the other lists stay as in r.
    reportState.value = r.with(relink = emptyList())
    messageState.value = context.getString(R.string.lnk_msg_relinked, n)
}
