package com.example.photosynthesis

internal suspend fun keepReviewed(db: SentDb, files: List<Pair<String, String>>) {
    // Pairs are passed as given, with no filtering or deduplication here.
    db.markReviewKept(files)
}
