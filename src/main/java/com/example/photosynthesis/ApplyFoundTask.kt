/*
 * Links the report's found entries through LinksEngine, then updates the shown report and the
 * message state.
 */
package com.example.photosynthesis

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun linkFiles(context: Context, r: LinksEngine.Report, reportState: MutableState<LinksEngine.Report?>, messageState: MutableState<String>) {
    val n = LinksEngine.applyFound(context, r.found)
    // Only found is emptied; every other list keeps its contents from r.
    reportState.value = r.with(found = emptyList())
    messageState.value = context.getString(R.string.lnk_msg_linked, n)
}
