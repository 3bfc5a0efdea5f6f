package com.example.photosynthesis

import android.content.Context
import android.net.Uri

/**
 * Brings the original of a reduced item back from the NAS into its phone folder, then discards
 * the reduced copy (a copy that needs the user's confirmation goes to [leftovers]).
 * Success is told by [SyncEngine.isOriginalRestored]; any other text is the error.
 */
suspend fun SyncEngine.downloadOriginal(context: Context, reduced: MediaItem, leftovers: MutableList<Uri>? = null): String {
    val (uri, leaf, name) = resolveOriginal(context, reduced)
        ?: return tr(context, R.string.eng_dl_orig_missing, reduced.name)
    val err = downloadFromNas(context, leaf, name, null)
    if (err != null) return err
    leftovers?.addAll(ReduceEngine.discard(context, listOf(Uri.parse(uri))))
    return tr(context, R.string.eng_dl_restored, name)
}
