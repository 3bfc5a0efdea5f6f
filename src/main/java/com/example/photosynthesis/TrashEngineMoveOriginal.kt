package com.example.photosynthesis

import android.content.Context
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/** Déplace l'original d'un dossier à un autre sans écraser : un conflit donne un libellé
 *  d'erreur.
 *  @return null si déplacé (ou déjà à destination), sinon le libellé d'erreur. */
suspend fun TrashEngine.moveOriginal(context: Context, oldLeaf: String, newLeaf: String, name: String): String? =
    withContext(Dispatchers.IO) {
        try {
            val s = AppSettings(context)
            val a = TrashEngine.auth(s)
            // le dossier de destination peut ne pas exister encore : le créer s'il manque
            TrashEngine.mkcolPath(s, a, newLeaf)
            // MOVE sans écrasement ; un conflit répond 412.
            val code = TrashEngine.move(TrashEngine.url(s, oldLeaf, name), TrashEngine.url(s, newLeaf, name), a, overwrite = false)
            // Logging happens only for a 2xx result, before the outcome is mapped.
            if (code in 200..299) TrashEngine.logD(
                context, "déplacement", R.string.log_d_move,
                TrashEngine.path(s, oldLeaf, name), TrashEngine.path(s, newLeaf, name),
            )
            when {
                code in 200..299 -> {
                    // les réduites suivent l'original ; un échec ici est ignoré
                    try {
                        // The original has already moved, so a failure here still returns null and
                        // the reduced copies may stay under oldLeaf.
                        TrashEngine.moveReducedFor(s, a, oldLeaf, newLeaf, name)
                    } catch (e: Exception) {
                    }
                    null
                }
                // 404 : si le fichier est déjà à destination, le déplacement est considéré comme fait.
                code == 404 -> {
                    // A 404 on the source with the file present at the destination, as on a
                    // repeated call, counts as success.
                    val atDest = TrashEngine.code(
                        Request.Builder()
                            .url(TrashEngine.url(s, newLeaf, name)).header("Authorization", a).head().build()
                    )
                    // A non-2xx HEAD, including a 404 at the destination too, reports the file as
                    // missing.
                    if (atDest in 200..299) null else AppLocale.str(context, R.string.trash_err_missing)
                }
                code == 412 -> AppLocale.str(context, R.string.trash_err_exists_dest)
                else -> AppLocale.str(context, R.string.trash_err_code, code)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A null exception message is shown as an empty string.
            AppLocale.str(context, R.string.trash_err_unreachable, e.message ?: "")
        }
    }
