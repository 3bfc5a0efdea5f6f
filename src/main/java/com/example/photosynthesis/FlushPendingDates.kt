package com.example.photosynthesis

import android.content.Context

import java.util.HashMap

/** Сохраняет накопленные даты; ошибки при этом не пробрасываются. */
internal suspend fun flushPendingDates(pendingDates: HashMap<String, HashMap<String, Long>>, context: Context) {
    try {
        // Only Exception subclasses are swallowed; an Error thrown here still reaches the caller.
        flushDates(pendingDates, context)
    } catch (e: Exception) {
        // ошибку сохранения дат намеренно игнорируем
    }
}

// Hands each pending date's entries to the trash engine and drops the dates it accepted.
private suspend fun flushDates(
    pendingDates: HashMap<String, HashMap<String, Long>>,
    context: Context
) {
    // Iterates a snapshot, because removing accepted dates from a HashMap while iterating
    // it would throw ConcurrentModificationException.
    for ((dateLeaf, entries) in pendingDates.toMap()) {
        // A date the engine rejects stays in pendingDates for a later flush.
        if (TrashEngine.addDates(context, entries, arrayOf(dateLeaf))) {
            pendingDates.remove(dateLeaf)
        }
    }
}
