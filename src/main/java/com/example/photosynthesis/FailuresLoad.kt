/*
 * Fetches SentDb's failure list on the IO dispatcher, off the calling thread.
 */
package com.example.photosynthesis

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadFailures(db: SentDb): List<SentDb.Failure> =
    withContext(Dispatchers.IO) { db.listFailures() }
