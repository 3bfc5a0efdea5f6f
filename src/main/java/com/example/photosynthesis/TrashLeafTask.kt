package com.example.photosynthesis

import android.content.Context
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

// 잎 폴더의 파일을 휴지통으로 일괄 이동. 하위 폴더와 '.'으로 시작하는 파일은 건드리지 않는다.
// 리듀스 파일은 이동에서 제외한다.
// 반환: null = 오류 / (성공, 실패) 수.

suspend fun TrashEngine.trashLeaf(context: Context, leaf: String, why: String): Pair<Int, Int>? {
    return try {
        val settings = AppSettings(context)
        val targets = TrashEngine.listDir(TrashEngine.url(settings, leaf), TrashEngine.auth(settings))
            ?.filter { (n, isDir) -> !isDir && !n.startsWith(".") && !ReduceEngine.isReducedName(n) }
            ?.map { it.first } ?: return 0 to 0
        var moved = 0; var failed = 0
        for (n in targets) {
            // Cancellation is checked between files; the partial counts are lost because the
            // exception is rethrown.
            coroutineContext.ensureActive()
            val err = TrashEngine.moveToTrash(context, leaf, n, why) ?: run { moved++; continue }
            // An absent-file error means the file is already gone, so it counts as moved.
            if (NasLink.isAbsentMessage(context, err)) moved++ else failed++
        }
        moved to failed
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        null
    }
}
