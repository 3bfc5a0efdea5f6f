package com.example.photosynthesis

import android.content.Context

import java.util.HashMap

/** Сохраняет накопленные даты; ошибки при этом не пробрасываются. */
internal suspend fun flushPendingDates(pendingDates: HashMap<String, HashMap<String, Long>>, context: Context) {
    try {
        // Only Exception subclasses are swallowed; an Error thrown here still reaches the caller.
        SyncNowBlock.flushDates(pendingDates, context)
    } catch (e: Exception) {
        // ошибку сохранения дат намеренно игнорируем
    }
}
