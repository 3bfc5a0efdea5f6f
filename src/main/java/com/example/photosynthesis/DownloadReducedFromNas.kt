package com.example.photosynthesis

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Credentials
import okhttp3.Request

/**
 * Скачивает уменьшенную версию фото с Synology на телефон в папку источника
 * [leaf]. Возвращает null при успехе, иначе текст ошибки.
 */
suspend fun SyncEngine.downloadReducedFromNas(context: Context, leaf: String, nasName: String): String? = withContext(Dispatchers.IO) {
    val settings = AppSettings(context)
    // The nanoTime suffix gives each call its own temp file. The finally block deletes it on every
    // exit path, including the early returns.
    val tmp = File(context.cacheDir, "dl_${System.nanoTime()}.tmp")
    try {
        // ---- Сначала — готовая уменьшенная копия, если она уже есть ----
        // Если её не удалось получить или сохранить, идём обычным путём ниже.
        if (!TrashEngine.isVideoName(nasName)) {
            TrashEngine.findReduced(context, leaf, nasName)?.let { reducedName ->
                if (TrashEngine.downloadReduced(context, leaf, reducedName, tmp) == null) {
                    try {
                        // Сохраняем в папку источника, подставляем дату съёмки оригинала.
                        val sub = SyncEngine.phoneFolderFor(context, settings, leaf, false)
                        val res = ReduceEngine.importReducedFile(context, tmp, reducedName, sub)
                        // A null or non-positive date leaves the file's own timestamp untouched.
                        TrashEngine.dateFor(context, leaf, nasName)?.takeIf { it > 0 }
                            ?.let { ReduceEngine.keepDate(context, res.uri, it) }
                        SentDb(context).markReduced(res.uri.toString(), leaf, nasName)
                        return@withContext null
                    } catch (ce: CancellationException) {
                        throw ce
                    } catch (e: Exception) {
                        // Не вышло — качаем с Synology.
                    }
                }
            }
        }

        // ---- Иначе качаем оригинал с Synology и уменьшаем ----
        val req = Request.Builder()
            .url(TrashEngine.url(settings, leaf, nasName))
            .header("Authorization", Credentials.basic(settings.user, settings.password))
            .header("Accept-Encoding", "identity")
            .get().build()
        SyncEngine.client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) return@withContext SyncEngine.tr(context, R.string.eng_dr_notfound, resp.code)
            val body = resp.body ?: return@withContext SyncEngine.tr(context, R.string.eng_dr_empty)
            // contentLength() is -1 when the header is absent, and then the size check is skipped.
            // Accept-Encoding identity keeps the header equal to the bytes written to disk, e.g. 4
            // 194 304 expected vs 4 194 304 written.
            val expected = body.contentLength()
            var written = 0L
            // FileOutputStream truncates tmp, so any partial output from a failed reduced-copy
            // attempt is overwritten.
            body.byteStream().use { input ->
                FileOutputStream(tmp).use { out -> written = input.copyTo(out) }
            }
            // Оборванная передача: число записанных байт не сошлось
            // с заголовком Content-Length.
            if (expected > 0 && written != expected) {
                return@withContext SyncEngine.tr(context, R.string.eng_dl_incomplete,
                    written, expected)
            }
        }
        val sub = SyncEngine.phoneFolderFor(context, settings, leaf, TrashEngine.isVideoName(nasName))
        val res = if (TrashEngine.isVideoName(nasName))
            ReduceEngine.createReducedVideoFromFile(context, tmp, nasName, settings.reducedVideoSide, sub)
        else
            ReduceEngine.createReducedFromFile(context, tmp, nasName, settings.reducedMaxSide, settings.reducedQuality, sub)
        // Сразу же в ту же папку, что и оригинал, с датой съёмки с Synology
        TrashEngine.dateFor(context, leaf, nasName)?.takeIf { it > 0 }
            ?.let { ReduceEngine.keepDate(context, res.uri, it) }
        SentDb(context).markReduced(res.uri.toString(), leaf, nasName)
        SyncEngine.publishReduced(context, leaf, res.uri, nasName)
        null
    } catch (ce: CancellationException) {
        throw ce
    } catch (e: Exception) {
        // A null message becomes the text "null" here.
        SyncEngine.tr(context, R.string.eng_dr_failed, e.message.toString())
    } finally {
        tmp.delete()
    }
}
