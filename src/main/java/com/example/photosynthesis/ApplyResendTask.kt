/*
 * Resends the selected missing entries through LinksEngine and posts the returned count.
 */
package com.example.photosynthesis

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun resendMissing(sel: List<ReviewEntry>, context: Context, r: LinksEngine.Report, reportState: MutableState<LinksEngine.Report?>, messageState: MutableState<String>) {
    // Each selected ref must be a MissingOnNas, or the cast throws before anything is resent.
    val todo = sel.map { it.ref as LinksEngine.MissingOnNas }
    val n = LinksEngine.applyResend(context, todo)
    // Removes only the resent items, matched by equality, so unselected missing entries stay in
    // the report.
    reportState.value = r.with(missing = r.missing - todo.toSet())
    messageState.value = context.getString(R.string.lnk_msg_resend, n)
}
