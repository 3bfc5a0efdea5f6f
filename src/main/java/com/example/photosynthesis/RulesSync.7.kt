package com.example.photosynthesis

import android.content.Context

object RulesSync {

    class PendingWithdrawal(val device: String, val folder: String, val mode: String,
                            val at: Long, val key: String, val items: List<MediaItem>)

    private class Withdrawn(val folder: String, val mode: String, val at: Long)

    private class Remote(val prefix: String, val rules: Map<String, FolderRule>,
                         val withdrawn: List<Withdrawn> = emptyList(),
                         val device: String = "", val user: String = "",
                         val sharePrefix: String = prefix)

    /** Media in the send folders that is neither sent nor marked as local-only. */
    private fun receiveUnsentCount(db: SentDb, context: Context, sendFolders: Set<String>): Int {
        val sent = db.allSentIds()
        val keep = db.idsWithStatus("LOCAL_ONLY")
        /**
         * An item counts only if its id is in neither set, so local-only media never counts even
         * when unsent.
         */
        return SyncEngine.listMedia(context, sendFolders).count { it.id !in sent && it.id !in keep }
    }

    /**
     * Typed Nothing, so a call can stand where any value is expected.
     */
    private fun rethrow(e: Throwable): Nothing = throw e
}
