/*
 * Sends each candidate's leaf and name pair to markReviewKept in one call.
 */
package com.example.photosynthesis

/** 选中的全部标为回看已留下。 **/
fun keepChosenIo(db: SentDb, chosen: List<PeriodReview.Cand>) {
    db.markReviewKept(chosen.map { it.leaf to it.name })
}
