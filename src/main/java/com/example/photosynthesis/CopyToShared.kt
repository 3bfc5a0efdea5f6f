/*
 * Copies a media file on the server from an album into the recipient's _out share folder, creating
 * that folder path first. It logs a share entry only on a 2xx status and returns the raw HTTP code
 * to the caller.
 */
package com.example.photosynthesis

import android.content.Context

internal fun TrashEngine.copyToShared(
    context: Context,
    recipient: String,
    leaf: String,
    sharedLeaf: String,
    name: String,
    why: String = "",
): Int {
    val s = AppSettings(context)
    val auth = TrashEngine.auth(s)
    TrashEngine.mkcolPath(s, auth, "_out", recipient, sharedLeaf)
    val src = TrashEngine.urlOfSegs(s, TrashEngine.physical(s, leaf, name))
    val dst = TrashEngine.urlOfSegs(s, TrashEngine.physical(s, "_out", recipient, sharedLeaf, name))
    val code = TrashEngine.copy(src, dst, auth)
    if (code in 200..299) TrashEngine.logD(
        context, "partage", R.string.log_d_share,
        TrashEngine.path(s, leaf, name), TrashEngine.path(s, "_out", recipient, sharedLeaf, name), why,
    )
    return code
}
