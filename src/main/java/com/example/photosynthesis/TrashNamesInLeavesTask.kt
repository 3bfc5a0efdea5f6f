package com.example.photosynthesis

import android.content.Context

// 각 잎의 _Trash 폴더에서 (잎, 원래 이름) 쌍을 모은다 — 이름은 저장 이름의 정규식 2번째 그룹.

suspend fun TrashEngine.trashNamesInLeaves(context: Context, leaves: Set<String>): HashSet<Pair<String, String>> {
    val settings = AppSettings(context)
    val auth = TrashEngine.auth(settings)
    // Using a set collapses duplicate (leaf, name) pairs from several stored copies.
    val result = hashSetOf<Pair<String, String>>()
    for (leaf in leaves) {
        // Leaves with no trash listing are skipped. Exceptions are not caught here.
        val items = TrashEngine.listDir(TrashEngine.url(settings, "_Trash", leaf) + "/", auth) ?: continue
        for ((n, isDir) in items) {
            if (isDir) continue
            // Files whose names do not match the regex are ignored.
            val match = TrashEngine.nameRegex.find(n) ?: continue
            result.add(leaf to match.groupValues[2])
        }
    }
    return result
}
