/*
 * Permanently deletes one item from the server's _Trash folder. It returns null on success and a
 * localized error message otherwise.
 */
package com.example.photosynthesis

import android.content.Context
import java.util.concurrent.CancellationException
import okhttp3.Request

internal fun TrashEngine.deleteForever(context: Context, entry: TrashEntry): String? = try {
    val s = AppSettings(context)
    val code = TrashEngine.code(
        Request.Builder()
            .url(TrashEngine.url(s, "_Trash", entry.leaf, entry.storedName))
            .header("Authorization", TrashEngine.auth(s))
            .delete().build(),
    )
    // A 404 counts as success because the item is already gone, which is the result the caller
    // wants.
    if (code in 200..299 || code == 404) null else AppLocale.str(context, R.string.trash_err_code, code)
} catch (e: CancellationException) {
    throw e
} catch (e: Exception) {
    AppLocale.str(context, R.string.trash_err_unreachable, e.message ?: "")
}
