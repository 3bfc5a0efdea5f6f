package com.example.photosynthesis

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Credentials
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Prüft ob ein einzelnes Medium am NAS liegt. Erstes Mittel der Wahl ist HEAD;
 * liefert der Server dabei kein Content-Length, bleibt PROPFIND. Treffer
 * vergleichen wir in der Größe gegen die Handy-Datei — fehlt das Objekt, stimmt
 * eine Größe nicht, oder können wir es nicht klären, kommt eine lesbare
 * Fehlermeldung zurück; passt alles, null.
 */
suspend fun SyncEngine.checkOnNas(context: Context, item: MediaItem): String? = withContext(Dispatchers.IO) {
    try {
        val settings = AppSettings(context)
        val credentials = Credentials.basic(settings.user, settings.password)
        // Ziel-URL aus dem NAS-Verzeichnis des Mediums und seinem Dateinamen.
        val url = TrashEngine.url(settings, nasLeafOfItem(context, item), item.name)
        // Größe der Handy-Datei; -1, wenn sie sich nicht öffnen lässt.
        val phoneSize = context.contentResolver.openAssetFileDescriptor(item.uri, "r")?.use { it.length } ?: -1L
        if (phoneSize <= 0L) return@withContext tr(context, R.string.eng_chk_unreadable)

        // Erst HEAD: 404 = fehlt, sonst zählt nur 2xx.
        val head = Request.Builder()
            .url(url)
            .header("Authorization", credentials)
            .header("Accept-Encoding", "identity")
            .head()
            .build()
        var nasSize: Long? = client.newCall(head).execute().use { response ->
            when {
                response.code == 404 -> return@withContext tr(context, R.string.eng_chk_absent)
                !response.isSuccessful  -> return@withContext tr(context, R.string.eng_chk_code, response.code)
                else -> response.header("Content-Length")?.toLongOrNull()
            }
        }
        // Kein Content-Length → PROPFIND fragt die Größe.
        if (nasSize == null) {
            val xml = """<?xml version="1.0"?><d:propfind xmlns:d="DAV:"><d:prop><d:getcontentlength/></d:prop></d:propfind>"""
            val propfind = Request.Builder()
                .url(url)
                .header("Authorization", credentials)
                .header("Depth", "0")
                .method("PROPFIND", xml.toRequestBody("application/xml".toMediaType()))
                .build()
            nasSize = client.newCall(propfind).execute().use { response ->
                if (response.code != 207 && response.code != 200) {
                    return@withContext tr(context, R.string.eng_chk_code, response.code)
                }
                val body = response.body?.string().orEmpty()
                Regex("getcontentlength>\\s*(\\d+)")
                    .find(body)?.groupValues?.get(1)?.toLongOrNull()
            }
        }
        when {
            nasSize == null -> tr(context, R.string.eng_chk_nosize)
            nasSize != phoneSize -> tr(context, R.string.eng_chk_diff, nasSize, phoneSize)
            else -> null
        }
    } catch (e: Exception) {
        tr(context, R.string.eng_chk_error, e.message.toString())
    }
}
