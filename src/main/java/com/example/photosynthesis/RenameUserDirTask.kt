/*
 * Renames the user's NAS folder by moving it, then moves the matching folder under _Trash, and
 * returns a localized status message. The saved name changes once the main move succeeds or
 * returns 404, so a later trash failure still keeps the new name. Cancellation is rethrown and
 * other exceptions become an unreachable message.
 */
package com.example.photosynthesis

import android.content.Context
import java.util.concurrent.CancellationException

// 사용자 폴더명 변경: NAS의 사용자 폴더와 _Trash 아래 사용자 폴더를 새 이름으로 이동한다.

suspend fun TrashEngine.renameUserDir(context: Context, newRaw: String): String {
    val settings = AppSettings(context)
    val auth = TrashEngine.auth(settings)
    val old = TrashEngine.userDir(settings)
    val newName = TrashEngine.safeName(newRaw)
    // The comparison uses the safeName result, so raw input that maps to the current name returns
    // early without a request.
    if (newName == old) return AppLocale.str(context, R.string.nasdir_same)
    return try {
        val mainCode = TrashEngine.move(
            TrashEngine.urlOfSegs(settings, listOf(old)),
            TrashEngine.urlOfSegs(settings, listOf(newName)),
            auth,
            false
        )
        if (mainCode == 404) {
            settings.nasUserDir = newName  // 기존 폴더가 아직 없으면 설정의 이름만 바꾼다
            return AppLocale.str(context, R.string.nasdir_ok, newName)
        }
        if (mainCode !in 200..299) return AppLocale.str(context, R.string.nasdir_fail, mainCode)
        settings.nasUserDir = newName
        // Makes sure _Trash exists before moving into it.
        TrashEngine.mkcolSegs(settings, auth, listOf("_Trash"))
        val trashCode = TrashEngine.move(
            TrashEngine.urlOfSegs(settings, listOf("_Trash", old)),
            TrashEngine.urlOfSegs(settings, listOf("_Trash", newName)),
            auth,
            false
        )
        // A 404 means the old name had no trash folder, which counts as success.
        if (trashCode in 200..299 || trashCode == 404) AppLocale.str(context, R.string.nasdir_ok, newName)
        else AppLocale.str(context, R.string.nasdir_trash_fail, newName, trashCode)
    } catch (e: CancellationException) {
        // Rethrown so that coroutine cancellation is not reported as an error message.
        throw e
    } catch (e: Exception) {
        AppLocale.str(context, R.string.trash_err_unreachable, e.message ?: "")
    }
}
