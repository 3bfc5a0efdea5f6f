/*
 * Moves one media file on the server into the trash folder for its leaf, then returns a localized
 * failure reason, or null on success. It reads settings and authorization once and creates the
 * trash folders. It then builds a destination name prefixed with today's date and issues the move.
 * Only a 2xx result leads to logging and to cleanup of the reduced copy.
 */
package com.example.photosynthesis

import android.content.Context
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException

/**
 * « Jeter » côté client : déplace un média dans `_Trash/<leaf>/`, sous un nom préfixé par
 * la date du jour. Renvoie le motif d'échec, ou null si c'est fait.
 */
internal suspend fun TrashEngine.moveToTrash(context: Context, leaf: String, name: String, why: String = ""): String? =
    try {
        val s = AppSettings(context)
        val auth = TrashEngine.auth(s)
        // The top-level _Trash folder is created before the per-leaf path. Both creation results
        // are ignored, so a problem there shows up only in the move's status code.
        TrashEngine.mkcol(TrashEngine.url(s, "_Trash"), auth)
        TrashEngine.mkcolPath(s, auth, "_Trash", leaf)
        // BASIC_ISO_DATE gives yyyyMMdd, so IMG.jpg is stored as yyyyMMdd_IMG.jpg.
        val prefix = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE)
        val dst = "${prefix}_$name"
        val code = TrashEngine.move(
            TrashEngine.url(s, leaf, name),
            TrashEngine.url(s, "_Trash", leaf, dst),
            auth,
            true
        )
        when {
            code in 200..299 -> {
                TrashEngine.logD(
                    context, "corbeille", R.string.log_d_trash,
                    TrashEngine.path(s, leaf, name),
                    TrashEngine.path(s, "_Trash", leaf, dst),
                    why
                )
                try {
                    // Removing the reduced copy is best-effort: any exception is swallowed, so the
                    // completed move still returns null.
                    TrashEngine.deleteReducedFor(s, auth, leaf, name)
                } catch (e: Exception) {
                }
                null
            }
            // A 404 means the source was no longer at its path.
            code == 404 -> AppLocale.str(context, R.string.trash_err_gone)
            else -> AppLocale.str(context, R.string.trash_err_code, code)
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine stops instead of being reported as an
        // unreachable server.
        throw e
    } catch (e: Exception) {
        AppLocale.str(context, R.string.trash_err_unreachable, e.message ?: "")
    }
