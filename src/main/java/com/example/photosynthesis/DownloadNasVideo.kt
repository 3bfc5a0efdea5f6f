package com.example.photosynthesis

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider

/** Fetches the video, hands it to a player through a FileProvider URI
 *  and shows the outcome in the note. */
internal suspend fun downloadNasVideo(
    context: Context,
    nas: Pair<String, String>,
    setNote: (String) -> Unit,
    setBusy: (Boolean) -> Unit,
) {
    // A null result means the download failed.
    val file = ViewerLoader.fetch(context, nas.first, nas.second)
    if (file == null) {
        setNote(context.getString(R.string.gal_v_download_failed))
    } else {
        // The authority must match the provider's declared packageName + ".fileprovider", or
        // getUriForFile throws.
        val uri: Uri = FileProvider.getUriForFile(
            context, context.packageName + ".fileprovider", file
        )
        setNote(playUri(context, uri, "video/*"))
    }
    // busy is cleared after either outcome.
    setBusy(false)
}
