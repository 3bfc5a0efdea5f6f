/*
 * Runs the favorites diagnostic on the IO dispatcher, then posts its result to favMsg and clears
 * favBusy.
 */
package com.example.photosynthesis

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun favoritesDiagnostic(
    context: Context, favMsg: MutableState<String>, favBusy: MutableState<Boolean>
) {
    val msg = withContext(Dispatchers.IO) { Favorites.diagnostic(context) }
    favMsg.value = msg
    favBusy.value = false
}
