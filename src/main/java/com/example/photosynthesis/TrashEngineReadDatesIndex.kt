package com.example.photosynthesis

import android.content.Context
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Relit l'index des dates de prise de vue d'un dossier ; null en cas d'erreur.
 */
internal suspend fun TrashEngine.readDatesIndex(context: Context, leaf: String): Map<String, Long>? =
    withContext(Dispatchers.IO) {
        try {
            val s = AppSettings(context)
            // Any non-cancellation failure yields null, so the caller treats it as "no index".
            TrashEngine.readDates(s, auth(s), leaf)
        } catch (e: CancellationException) { throw e }
        catch (_: Exception) { null }
    }
