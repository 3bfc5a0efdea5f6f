package com.example.photosynthesis

import android.content.Context

/**
 * 사라진 폴더 [old]의 등록을 정리한다.
 *
 * [deleteOnNas]이면 먼저 NAS의 해당 폴더를 [TrashEngine.trashLeaf]로 휴지통에 옮긴다.
 * NAS에 닿지 못하거나 일부만 옮겨졌으면 기록을 그대로 둔 채 사유를 돌려준다.
 * 그다음 전송 기록, 폴더 목록, 이름변경 제안에서 [old]를 지운다.
 *
 * @return 사용자에게 보일 결과 문구
 */
suspend fun forgetGoneFolderWork(context: Context, old: String, deleteOnNas: Boolean): String {
    val s = AppSettings(context)
    val leaf = SyncEngine.nasLeafOf(context, old)
    var movedToTrash = 0
    // The NAS is handled first. An unreachable NAS or a partial move returns before any record is
    // touched, so the call can be retried.
    if (deleteOnNas) {
        if (!NasLink.resolve(context)) return SyncEngine.tr(context, R.string.gone_nas_unreachable)
        val moved = TrashEngine.trashLeaf(context, leaf,
            SyncEngine.tr(context, R.string.eng_why_gone_deleted))
            ?: return SyncEngine.tr(context, R.string.gone_nas_unreachable)
        // first counts items moved to trash, second counts items left behind.
        movedToTrash = moved.first
        if (moved.second > 0) {
            // 일부가 옮겨지지 않았으면 기록을 지우지 않는다.
            return SyncEngine.tr(context, R.string.gone_del_partial, movedToTrash, moved.second)
        }
    }
    SentDb(context).forgetFolder(old, leaf)
    // Only old is dropped. If it is absent, the list stays the same.
    s.folders = s.folders - old
    RenameProposals.remove(s, old)
    RunLog.tag(context, SyncEngine.tr(context, R.string.eng_tag_move),
        SyncEngine.tr(context, R.string.eng_log_gone_forgotten, old.trim('/'), if (deleteOnNas) 1 else 0, movedToTrash))
    return if (deleteOnNas) SyncEngine.tr(context, R.string.gone_done_deleted, movedToTrash)
           else SyncEngine.tr(context, R.string.gone_done_keep)
}
