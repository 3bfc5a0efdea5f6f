/*
 * Deletes one file from a recipient's _out share folder on the server. It logs the removal only on
 * a 2xx status and returns the raw HTTP code.
 */
package com.example.photosynthesis

import android.content.Context
import okhttp3.Request

internal fun TrashEngine.deleteFromShared(context: Context, recipient: String, sharedLeaf: String, name: String): Int {
    val s = AppSettings(context)
    val code = TrashEngine.code(
        Request.Builder().url(TrashEngine.url(s, "_out", recipient, sharedLeaf, name))
            .header("Authorization", TrashEngine.auth(s)).delete().build(),
    )
    if (code in 200..299) TrashEngine.logD(
        context, "partage", R.string.log_d_share_del,
        TrashEngine.path(s, "_out", recipient, sharedLeaf, name),
    )
    return code
}
