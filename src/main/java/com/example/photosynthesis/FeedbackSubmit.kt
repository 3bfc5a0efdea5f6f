package com.example.photosynthesis

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Sends the feedback off the main thread, then reports the result and closes the dialog on success.
internal suspend fun feedbackSubmit(
    ctx: Context,
    onClose: () -> Unit,
    kind: MutableState<String>,
    text: MutableState<String>,
    log: MutableState<Boolean>,
    busy: MutableState<Boolean>,
) {
    // Resumes on the caller's dispatcher, so the state writes and toast below run there.
    val ok = withContext(Dispatchers.IO) {
        Labo.send(ctx.applicationContext, kind.value, text.value, log.value)
    }
    // Cleared whether the send succeeded or failed, before the toast appears.
    busy.value = false
    Toast.makeText(
        ctx,
        ctx.getString(if (ok) R.string.l5_fb_sent else R.string.l5_fb_notsent),
        Toast.LENGTH_LONG,
    ).show()
    // On failure the dialog stays open and the entered text is kept.
    if (ok) onClose()
}
