package com.example.photosynthesis

import android.content.Context
import java.util.concurrent.CancellationException

// 휴지통 항목 복원. 반환: 성공 시 null, 실패 시 오류 문구.
// 2xx = 복원 성공 / 412 = 원래 위치에 동명 존재 / 그 외 = 오류 코드.

suspend fun TrashEngine.restore(context: Context, entry: TrashEntry): String? {
    return try {
        val settings = AppSettings(context)
        val auth = TrashEngine.auth(settings)
        // The leaf path is created first so the move has a destination parent.
        TrashEngine.mkcolPath(settings, auth, entry.leaf)
        val rc = TrashEngine.move(
            TrashEngine.url(settings, "_Trash", entry.leaf, entry.storedName),
            TrashEngine.url(settings, entry.leaf, entry.originalName),
            auth,
            false  // 덮어쓰기 금지 — 동명 존재 시 412로 실패시킨다.
        )
        when {
            rc in 200..299 -> null
            rc == 412 -> AppLocale.str(context, R.string.trash_err_exists_nas)
            else -> AppLocale.str(context, R.string.trash_err_code, rc)
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine stops instead of returning an unreachable
        // message.
        throw e
    } catch (e: Exception) {
        AppLocale.str(context, R.string.trash_err_unreachable, e.message ?: "")
    }
}
