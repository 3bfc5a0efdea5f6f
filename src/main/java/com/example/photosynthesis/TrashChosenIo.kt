package com.example.photosynthesis

/** 清勾选的:排进回收站 + 按 id 标为 NAS-only 已处理 **/
fun trashChosenIo(db: SentDb, chosen: List<PeriodReview.Cand>) {
    db.queueTrash(chosen.map { it.leaf to it.name })
    db.markNasOnlyDone(chosen.map { it.id })
}
