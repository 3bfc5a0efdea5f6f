/*
 * Exports the report through LinksEngine and shows the string it returns as the message.
 */
package com.example.photosynthesis

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun exportReport(context: Context, r: LinksEngine.Report, messageState: MutableState<String>) {
    messageState.value = LinksEngine.exportReport(context, r)
}
