package com.example.photosynthesis

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Повторная сверка ошибок: записи об ошибках для файлов, которые уже числятся отправленными,
 * снимаются. Возвращает число снятых записей.
 */
suspend fun SyncEngine.reverify(context: Context): String = withContext(Dispatchers.IO) {
    val db = SentDb(context)
    val sent = db.allSentIds()
    val cleared = db.listFailures().filter { it.id in sent }
    cleared.forEach { db.clearFailure(it.id) }
    cleared.size.toString()
}

/** Запуск отправки в фоне (ручной запуск через [SyncScheduler.startManual]); ничего не возвращает. */
fun SyncEngine.run(context: Context, manual: Boolean, only81: Boolean): String {
    SyncScheduler.startManual(context)
    return ""
}

/** Итоговое сообщение: метка и, если есть, результат в скобках. */
fun runFinishedMessage(context: Context, label: String, out: String): String =
    if (out.isEmpty()) label else "$label ($out)"
