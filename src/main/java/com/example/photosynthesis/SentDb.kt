/*
 * Keeps the app's local SQLite bookkeeping for copying phone media to a NAS. It holds a sent
 * ledger keyed by media id, per-media status and per-folder policy rules, plus side tables for
 * reduced copies, thumbnail and push completion, withdrawals, failures, favorites, review keeps
 * and a trash queue. Each public method opens the readable or writable database on demand, runs
 * its SQL and returns plain Kotlin collections or small row classes. Many tables share a (leaf,
 * name) key for a NAS-side file, so renameFolder, forgetFolder and relinkReceivedLeaf rewrite or
 * drop several tables together inside one transaction. onCreate builds schema version 15 directly,
 * onUpgrade brings older files forward, and review_kept and nas_only_done are created only on
 * first use.
 */
package com.example.photosynthesis

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * Opens sent.db at schema version 15. A file with a lower stored version goes through onUpgrade,
 * and a higher one goes through onDowngrade, which leaves it as it is.
 */
class SentDb(context: Context) : SQLiteOpenHelper(context, "sent.db", null, 15) {

    companion object {
        /**
         * Builds a new SentDb on every call instead of handing out a shared instance.
         * SQLiteOpenHelper opens the file only on the first readableDatabase or writableDatabase
         * access.
         */
        fun get(context: Context): SentDb = SentDb(context)
    }

    /**
     * Creates every table of the current schema except review_kept and nas_only_done, which their
     * ensure methods create lazily.
     */
    override fun onCreate(db: SQLiteDatabase) {
        // media_id is the primary key, so a CONFLICT_REPLACE insert in markSent leaves one row per
        // media id. nas_leaf is the only nullable column, and size and taken start at 0 when not
        // given.
        db.execSQL("CREATE TABLE sent (media_id INTEGER PRIMARY KEY, name TEXT NOT NULL, folder TEXT NOT NULL, sent_at INTEGER NOT NULL, nas_leaf TEXT, size INTEGER NOT NULL DEFAULT 0, taken INTEGER NOT NULL DEFAULT 0)")
        // Holds only statuses other than SHARED, because setStatus deletes the row for SHARED.
        db.execSQL("CREATE TABLE media_status (media_id INTEGER PRIMARY KEY, status TEXT NOT NULL)")
        createReducedTable(db)
        createPolicyTables(db)
        createThumbTable(db)
        createWithdrawTable(db)
        createFailedTable(db)
        createFavTable(db)
        createTrashQueueTable(db)
    }

    // ---------------------------------------------------------------
    // Queued trash: NAS-side deletions keyed by (leaf, name), kept
    // until they are explicitly unqueued or the queue is cleared.
    // ---------------------------------------------------------------
    private fun createTrashQueueTable(db: SQLiteDatabase) {
        // The composite key turns a second queueing of the same (leaf, name) into a conflict.
        // queueTrash ignores that conflict, so the first queued time is kept.
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS trash_queue (" +
                "leaf TEXT NOT NULL, name TEXT NOT NULL, at INTEGER NOT NULL, " +
                "PRIMARY KEY (leaf, name))"
        )
    }

    /** Queue NAS-side deletions (idempotent per item). */
    fun queueTrash(files: Collection<Pair<String, String>>) {
        // One database handle and one transaction cover the whole batch. If any insert throws,
        // setTransactionSuccessful is skipped and endTransaction rolls back every insert of the
        // call.
        val db = writableDatabase
        db.beginTransaction()
        try {
            // Every item of one call gets the same timestamp, so ORDER BY at in queuedTrash cannot
            // tell apart items that were queued together.
            val at = System.currentTimeMillis()
            for ((leaf, name) in files) {
                val cv = ContentValues().apply {
                    put("leaf", leaf); put("name", name); put("at", at)
                }
                // CONFLICT_IGNORE keeps an already queued row untouched, including its original at
                // value.
                db.insertWithOnConflict("trash_queue", null, cv, SQLiteDatabase.CONFLICT_IGNORE)
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Returns at most limit items, oldest at first. The default Int.MAX_VALUE acts as no limit.
     * For example, with 25 queued and limit 10, it returns the 10 rows with the smallest at.
     */
    fun queuedTrash(limit: Int = Int.MAX_VALUE): List<Pair<String, String>> {
        val out = ArrayList<Pair<String, String>>()
        readableDatabase.rawQuery(
            "SELECT leaf, name FROM trash_queue ORDER BY at LIMIT $limit", null
        ).use { c -> while (c.moveToNext()) out.add(c.getString(0) to c.getString(1)) }
        return out
    }

    // ---------------------------------------------------------------
    // Review state: remembers which (leaf, name) items were kept.
    // ---------------------------------------------------------------
    private fun ensureReviewTable() {
        // Runs at the start of each review method. After the first call, IF NOT EXISTS makes the
        // statement a no-op.
        writableDatabase.execSQL(
            "CREATE TABLE IF NOT EXISTS review_kept (" +
                "leaf TEXT NOT NULL, name TEXT NOT NULL, " +
                "PRIMARY KEY (leaf, name))"
        )
    }

    /** Kept keys, encoded "leaf/name". */
    fun reviewKept(): Set<String> {
        // Each key joins leaf and name with a slash. For example, leaf Camera and name a.jpg give
        // Camera/a.jpg.
        ensureReviewTable()
        val out = HashSet<String>()
        readableDatabase.rawQuery("SELECT leaf, name FROM review_kept", null).use { c ->
            while (c.moveToNext()) out.add(c.getString(0) + "/" + c.getString(1))
        }
        return out
    }

    /**
     * INSERT OR IGNORE makes marking an already kept item harmless. All rows go in one
     * transaction, so a failure keeps none of the batch.
     */
    fun markReviewKept(files: Collection<Pair<String, String>>) {
        ensureReviewTable()
        val db = writableDatabase
        db.beginTransaction()
        try {
            files.forEach { (leaf, name) ->
                db.execSQL(
                    "INSERT OR IGNORE INTO review_kept (leaf, name) VALUES (?, ?)",
                    arrayOf(leaf, name)
                )
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /** Forget all keeps. Returns count. */
    fun clearReviewKept(): Int {
        ensureReviewTable()
        // The count comes from loading every key first. The delete that follows removes all rows.
        val n = reviewKept().size
        writableDatabase.delete("review_kept", null, null)
        return n
    }

    /**
     * Removes one item by its exact (leaf, name) key. A key that is not queued deletes nothing.
     */
    fun unqueueTrash(leaf: String, name: String) {
        writableDatabase.delete(
            "trash_queue", "leaf = ? AND name = ?", arrayOf(leaf, name)
        )
    }

    /**
     * COUNT(*) yields one row, so the 0 fallback covers only a cursor that returns no row.
     */
    fun trashQueueCount(): Int {
        readableDatabase.rawQuery("SELECT COUNT(*) FROM trash_queue", null).use { c ->
            return if (c.moveToFirst()) c.getInt(0) else 0
        }
    }

    /**
     * Drop every queued item without executing it. Clearing the queue
     * deletes nothing on the NAS. Returns the number of dropped items.
     */
    fun clearTrashQueue(): Int {
        // The count is read before the delete, because the delete result is not used for it.
        val n = trashQueueCount()
        writableDatabase.delete("trash_queue", null, null)
        return n
    }

    // ---------------------------------------------------------------
    // Favorites: fav_key with the time it was starred and an optional
    // remembered NAS path.
    // ---------------------------------------------------------------
    private fun createFavTable(db: SQLiteDatabase) {
        // fav_key is unique. nas_path is nullable and is filled only by favSetPath after the row
        // exists.
        db.execSQL("CREATE TABLE IF NOT EXISTS fav (fav_key TEXT PRIMARY KEY, at INTEGER NOT NULL, nas_path TEXT)")
    }

    /**
     * Reads only the keys and ignores the time and any remembered path.
     */
    fun favKeys(): Set<String> {
        val out = HashSet<String>()
        readableDatabase.rawQuery("SELECT fav_key FROM fav", null).use { c ->
            while (c.moveToNext()) out.add(c.getString(0))
        }
        return out
    }

    /** key → remembered nas_path, or null if none is stored. */
    fun favRows(): Map<String, String?> {
        // An explicit isNull check maps a NULL nas_path to a null map value for keys without a
        // remembered path.
        val out = HashMap<String, String?>()
        readableDatabase.rawQuery("SELECT fav_key, nas_path FROM fav", null).use { c ->
            while (c.moveToNext()) out[c.getString(0)] = if (c.isNull(1)) null else c.getString(1)
        }
        return out
    }

    /**
     * Only updates an existing favorite. An unknown key changes no row, so the key has to be
     * inserted by favRemember before its path can be stored.
     */
    fun favSetPath(key: String, path: String) {
        writableDatabase.execSQL(
            "UPDATE fav SET nas_path = ? WHERE fav_key = ?", arrayOf(path, key)
        )
    }

    /**
     * Deletes every favorite whose remembered path equals path, whatever its key. Rows with a NULL
     * path are never matched, since NULL compares unequal to any value.
     */
    fun favForgetPath(path: String) {
        writableDatabase.delete("fav", "nas_path = ?", arrayOf(path))
    }

    /** Distinct remembered NAS paths of starred files. */
    fun favPaths(): Set<String> {
        // DISTINCT collapses several keys that share one path into a single entry.
        val out = HashSet<String>()
        readableDatabase.rawQuery(
            "SELECT DISTINCT nas_path FROM fav WHERE nas_path IS NOT NULL",
            null
        ).use { c -> while (c.moveToNext()) out.add(c.getString(0)) }
        return out
    }

    /**
     * Empty input returns before the database is opened. INSERT OR IGNORE leaves an already
     * starred key with its original at and nas_path, and all new keys of one call share one
     * timestamp.
     */
    fun favRemember(keys: Collection<String>) {
        if (keys.isEmpty()) return
        val db = writableDatabase
        val now = System.currentTimeMillis()
        db.beginTransaction()
        try {
            for (k in keys) {
                db.execSQL("INSERT OR IGNORE INTO fav (fav_key, at) VALUES (?, ?)", arrayOf(k, now))
            }
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    /**
     * Empty input returns early. Each key is deleted inside one transaction, and absent keys are
     * no-ops.
     */
    fun favForget(keys: Collection<String>) {
        if (keys.isEmpty()) return
        val db = writableDatabase
        db.beginTransaction()
        try {
            for (k in keys) db.delete("fav", "fav_key = ?", arrayOf(k))
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    // ---------------------------------------------------------------
    // Failed transfers: the reason, first/last failure time and the
    // number of attempts per media id.
    // ---------------------------------------------------------------
    private fun createFailedTable(db: SQLiteDatabase) {
        // One row per media id. attempts defaults to 1, but recordFailure inserts 0 and then
        // increments it.
        db.execSQL("CREATE TABLE IF NOT EXISTS failed (media_id INTEGER PRIMARY KEY, name TEXT NOT NULL, folder TEXT NOT NULL, reason TEXT NOT NULL, first_at INTEGER NOT NULL, last_at INTEGER NOT NULL, attempts INTEGER NOT NULL DEFAULT 1)")
    }

    /**
     * One row of failed. id is the media id, and firstAt and lastAt are System.currentTimeMillis
     * values.
     */
    class Failure(
        val id: Long, val name: String, val folder: String,
        val reason: String, val firstAt: Long, val lastAt: Long, val attempts: Int
    )

    fun recordFailure(mediaId: Long, name: String, folder: String, reason: String) {
        val now = System.currentTimeMillis()
        val db = writableDatabase
        // Insert a row with 0 attempts if none exists, then update it
        // and bump attempts, so a first failure ends at 1.
        db.execSQL(
            "INSERT OR IGNORE INTO failed (media_id, name, folder, reason, first_at, last_at, attempts) " +
            "VALUES (?, ?, ?, ?, ?, ?, 0)",
            arrayOf<Any>(mediaId, name, folder, reason, now, now)
        )
        /**
         * This update runs for new and existing rows alike. first_at keeps the value from the
         * first insert, while reason, name, folder and last_at take the latest call's values. For
         * example, a third failure leaves attempts at 3 and first_at at the first call's time.
         */
        db.execSQL(
            "UPDATE failed SET reason = ?, name = ?, folder = ?, last_at = ?, attempts = attempts + 1 " +
            "WHERE media_id = ?",
            arrayOf<Any>(reason, name, folder, now, mediaId)
        )
    }

    /**
     * The id is bound as text. The column's INTEGER affinity converts it for the comparison.
     */
    fun clearFailure(mediaId: Long) {
        writableDatabase.delete("failed", "media_id = ?", arrayOf(mediaId.toString()))
    }

    fun clearAllFailures() {
        writableDatabase.execSQL("DELETE FROM failed")
    }

    /**
     * The newest failure comes first, because of ORDER BY last_at DESC.
     */
    fun listFailures(): List<Failure> {
        val out = ArrayList<Failure>()
        readableDatabase.rawQuery(
            "SELECT media_id, name, folder, reason, first_at, last_at, attempts FROM failed ORDER BY last_at DESC",
            null
        ).use { c ->
            while (c.moveToNext()) out.add(
                Failure(
                    id = c.getLong(0),
                    name = c.getString(1),
                    folder = c.getString(2),
                    reason = c.getString(3),
                    firstAt = c.getLong(4),
                    lastAt = c.getLong(5),
                    attempts = c.getInt(6)
                )
            )
        }
        return out
    }

    /**
     * Same pattern as trashQueueCount: 0 only if the cursor yields no row.
     */
    fun failureCount(): Int {
        readableDatabase.rawQuery("SELECT COUNT(*) FROM failed", null).use { c ->
            return if (c.moveToFirst()) c.getInt(0) else 0
        }
    }

    /**
     * Drop failure rows whose photo is no longer in the library or has
     * been sent since.
     */
    fun pruneFailures(existingIds: Set<Long>) {
        // Reads the sent ids and all failure rows once, then deletes matching rows one at a time.
        // For example, with existingIds {1, 2} and sent {2}, failures for 1, 2 and 3 leave only
        // the row for 1.
        val sent = allSentIds()
        listFailures().forEach { f ->
            if (f.id !in existingIds || f.id in sent) clearFailure(f.id)
        }
    }

    // ---------------------------------------------------------------
    // Per-folder withdraw: folder → (mode, time).
    // ---------------------------------------------------------------
    private fun createWithdrawTable(db: SQLiteDatabase) {
        // folder is the key, so each folder holds at most one withdraw mode and time.
        db.execSQL("CREATE TABLE IF NOT EXISTS push_withdraw (folder TEXT PRIMARY KEY, mode TEXT NOT NULL, at INTEGER NOT NULL)")
    }

    /**
     * LinkedHashMap keeps cursor order. The query has no ORDER BY, so that order is whatever
     * SQLite returns.
     */
    fun allWithdrawals(): Map<String, Pair<String, Long>> {
        val out = LinkedHashMap<String, Pair<String, Long>>()
        readableDatabase.rawQuery(
            "SELECT folder, mode, at FROM push_withdraw", null
        ).use { c ->
            while (c.moveToNext()) {
                out[c.getString(0)] = c.getString(1) to c.getLong(2)
            }
        }
        return out
    }

    /**
     * CONFLICT_REPLACE swaps out any earlier mode and time for the same folder.
     */
    fun setWithdraw(folder: String, mode: String, at: Long) {
        val cv = ContentValues().apply {
            put("folder", folder); put("mode", mode); put("at", at)
        }
        writableDatabase.insertWithOnConflict(
            "push_withdraw", null, cv, SQLiteDatabase.CONFLICT_REPLACE
        )
    }

    /**
     * Deletes only an exact folder match. An unknown folder deletes nothing.
     */
    fun clearWithdraw(folder: String) {
        writableDatabase.delete("push_withdraw", "folder = ?", arrayOf(folder))
    }

    // ---------------------------------------------------------------
    // Thumbnails: per-(leaf, name) done flag.
    // ---------------------------------------------------------------
    private fun createThumbTable(db: SQLiteDatabase) {
        // A row's presence is the done flag. There is no value column.
        db.execSQL("CREATE TABLE IF NOT EXISTS thumb_done (leaf TEXT NOT NULL, name TEXT NOT NULL, PRIMARY KEY (leaf, name))")
    }

    /** Names marked done in one leaf. */
    fun thumbDone(leaf: String): Set<String> {
        // Returns the names of one leaf only. Names flagged under other leaves are not included.
        val out = HashSet<String>()
        readableDatabase.rawQuery(
            "SELECT name FROM thumb_done WHERE leaf = ?", arrayOf(leaf)
        ).use { while (it.moveToNext()) out.add(it.getString(0)) }
        return out
    }

    /**
     * Empties push_done, so pushDoneMap returns an empty map until markPushDone records new
     * epochs.
     */
    fun clearPushDone() {
        writableDatabase.execSQL("DELETE FROM push_done")
    }

    /** Drop one thumbnail flag so it is done again. */
    fun unmarkThumbDone(leaf: String, name: String) {
        // Deletes by the exact (leaf, name) key.
        writableDatabase.delete(
            "thumb_done", "leaf = ? AND name = ?", arrayOf(leaf, name)
        )
    }

    /**
     * Counts flags across all leaves.
     */
    fun thumbDoneCount(): Int {
        readableDatabase.rawQuery("SELECT COUNT(*) FROM thumb_done", null).use { c ->
            return if (c.moveToFirst()) c.getInt(0) else 0
        }
    }

    /**
     * CONFLICT_REPLACE rewrites the identical row on a repeat mark, so each (leaf, name) keeps one
     * row.
     */
    fun markThumbDone(leaf: String, name: String) {
        val cv = ContentValues().apply {
            put("leaf", leaf); put("name", name)
        }
        writableDatabase.insertWithOnConflict(
            "thumb_done", null, cv, SQLiteDatabase.CONFLICT_REPLACE
        )
    }

    // ---------------------------------------------------------------
    // Folder policy: per-folder rules, the push_done cache keyed by
    // (leaf, name) with an epoch, and the ids a policy was applied to.
    // ---------------------------------------------------------------
    private fun createPolicyTables(db: SQLiteDatabase) {
        // targets defaults to '*' only when an insert omits it. setPolicy always writes the
        // column, with an empty string unless a value is passed.
        db.execSQL("CREATE TABLE IF NOT EXISTS folder_policy (folder TEXT PRIMARY KEY, mode TEXT NOT NULL, max_side INTEGER NOT NULL DEFAULT 0, since INTEGER NOT NULL, push INTEGER NOT NULL DEFAULT 0, targets TEXT NOT NULL DEFAULT '*')")
        // One epoch per (leaf, name), starting at 0 when not given.
        db.execSQL("CREATE TABLE IF NOT EXISTS push_done (leaf TEXT NOT NULL, name TEXT NOT NULL, epoch INTEGER NOT NULL DEFAULT 0, PRIMARY KEY (leaf, name))")
        // A row's presence marks a media id as handled by policy.
        db.execSQL("CREATE TABLE IF NOT EXISTS policy_applied (media_id INTEGER PRIMARY KEY)")
    }

    // ---------------------------------------------------------------
    // Reduced ledger: app-created downscaled copies with the NAS leaf
    // and name they belong to.
    // ---------------------------------------------------------------
    private fun createReducedTable(db: SQLiteDatabase) {
        // reduced_uri is the key, and the media id is later parsed from its tail by reducedIndex,
        // knownNasFiles and reducedIdsOfLeaf.
        db.execSQL("CREATE TABLE IF NOT EXISTS reduced (reduced_uri TEXT PRIMARY KEY, leaf TEXT NOT NULL, nas_name TEXT NOT NULL, created_at INTEGER NOT NULL)")
    }

    /**
     * Each block checks the starting version and runs in written order, so one call can run many
     * blocks. For example, from version 3 it runs the nas_leaf backfill, then the policy, thumb,
     * withdraw, failed, fav, targets, trash and size/taken steps. createPolicyTables already
     * brings push, targets and push_done, which is why the version-5 and version-6 blocks test for
     * equality.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // nas_leaf becomes a column; existing rows are backfilled with
        // the last segment of their folder, or "Photos" if empty.
        if (oldVersion < 4) {
            // Adds the column as nullable, and the loop below fills it for existing rows.
            db.execSQL("ALTER TABLE sent ADD COLUMN nas_leaf TEXT")
            // Rows are collected first, so the cursor is closed before the update statements run.
            val rows = ArrayList<Pair<Long, String>>()
            db.rawQuery("SELECT media_id, folder FROM sent", null).use { c ->
                while (c.moveToNext()) rows.add(c.getLong(0) to c.getString(1))
            }
            for ((id, folder) in rows) {
                // For example, folder /DCIM/Camera/ trims to DCIM/Camera and gives Camera. A
                // folder of only slashes trims to empty and gives Photos.
                val leaf = folder.trim('/').substringAfterLast('/').ifEmpty { "Photos" }
                db.execSQL("UPDATE sent SET nas_leaf = ? WHERE media_id = ?", arrayOf(leaf, id))
            }
        }
        // Files older than version 2 lack the status table. IF NOT EXISTS keeps the statement
        // harmless otherwise.
        if (oldVersion < 2) {
            db.execSQL("CREATE TABLE IF NOT EXISTS media_status (media_id INTEGER PRIMARY KEY, status TEXT NOT NULL)")
        }
        if (oldVersion < 3) createReducedTable(db)
        if (oldVersion < 5) createPolicyTables(db)
        // A version-5 file has folder_policy without push and has no push_done table.
        if (oldVersion == 5) {
            db.execSQL("ALTER TABLE folder_policy ADD COLUMN push INTEGER NOT NULL DEFAULT 0")
            db.execSQL("CREATE TABLE IF NOT EXISTS push_done (leaf TEXT NOT NULL, name TEXT NOT NULL, epoch INTEGER NOT NULL DEFAULT 0, PRIMARY KEY (leaf, name))")
        }
        // A version-6 file has push_done without its epoch column.
        if (oldVersion == 6) {
            db.execSQL("ALTER TABLE push_done ADD COLUMN epoch INTEGER NOT NULL DEFAULT 0")
        }
        if (oldVersion < 8) createThumbTable(db)
        if (oldVersion < 9) createWithdrawTable(db)
        if (oldVersion < 11) createFailedTable(db)
        // createFavTable already includes nas_path, so only a version-12 file, whose fav table
        // predates that column, needs the ALTER.
        if (oldVersion < 12) createFavTable(db)
        else if (oldVersion == 12) {
            db.execSQL("ALTER TABLE fav ADD COLUMN nas_path TEXT")
        }
        if (oldVersion < 14) {
            // Files below version 5 got targets from createPolicyTables a few steps earlier. For
            // them the ALTER throws, and the catch swallows it.
            try {
                db.execSQL("ALTER TABLE folder_policy ADD COLUMN targets TEXT NOT NULL DEFAULT '*'")
            } catch (e: Exception) {
                // Column already present.
            }
            // Existing push rules start with empty targets; all other
            // rules keep the default "*".
            db.execSQL("UPDATE folder_policy SET targets = '' WHERE push = 1")
        }
        // Adds the trash queue to any file older than the current version.
        if (oldVersion < 15) {
            createTrashQueueTable(db)
        }
        // hasColumn guards each ALTER, so the step does not fail on a sent table that already has
        // these columns.
        if (oldVersion < 10) {
            // Byte size and capture date join the ledger; existing rows
            // start at 0/0.
            if (!hasColumn(db, "sent", "size")) db.execSQL("ALTER TABLE sent ADD COLUMN size INTEGER NOT NULL DEFAULT 0")
            if (!hasColumn(db, "sent", "taken")) db.execSQL("ALTER TABLE sent ADD COLUMN taken INTEGER NOT NULL DEFAULT 0")
        }
    }

    // Opening a newer schema is allowed as is.
    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }
    private fun hasColumn(db: SQLiteDatabase, table: String, column: String): Boolean =
        db.rawQuery("PRAGMA table_info($table)", null).use { c ->
            var found = false
            val nameCol = c.getColumnIndex("name")
            while (c.moveToNext()) if (c.getString(nameCol) == column) found = true
            found
        }

    /**
     * CONFLICT_REPLACE overwrites leaf, nas_name and created_at for a uri that is already
     * recorded.
     */
    fun markReduced(reducedUri: String, leaf: String, nasName: String) {
        val cv = ContentValues().apply {
            put("reduced_uri", reducedUri)
            put("leaf", leaf)
            put("nas_name", nasName)
            put("created_at", System.currentTimeMillis())
        }
        writableDatabase.insertWithOnConflict(
            "reduced", null, cv, SQLiteDatabase.CONFLICT_REPLACE
        )
    }

    /**
     * One-shot map: (isVideo, media_id) → (reduced_uri, leaf, nas_name),
     * parsed from the uri tail. Ids are keyed with their kind
     * (video = true), since photo and video ids can coincide.
     */
    fun reducedIndex(): Map<Pair<Boolean, Long>, Triple<String, String, String>> {
        // The regex takes the kind and the trailing digits. For example, a uri ending
        // /images/media/42 gives key (false, 42), and one ending /video/media/7 gives (true, 7).
        // Uris without that tail are skipped, and a later row with the same key overwrites an
        // earlier one.
        val out = HashMap<Pair<Boolean, Long>, Triple<String, String, String>>()
        val tail = Regex("/(images|video)/media/(\\d+)$")
        readableDatabase.rawQuery(
            "SELECT reduced_uri, leaf, nas_name FROM reduced", null
        ).use { c ->
            while (c.moveToNext()) {
                val uri = c.getString(0)
                val m = tail.find(uri) ?: continue
                // toLongOrNull drops a digit run too long for a Long instead of throwing.
                val id = m.groupValues[2].toLongOrNull() ?: continue
                out[(m.groupValues[1] == "video") to id] =
                    Triple(uri, c.getString(1), c.getString(2))
            }
        }
        return out
    }

    /**
     * Reduced ledger row whose uri ends in this media id of the given
     * kind, if any.
     */
    fun findReducedByMediaId(mediaId: Long, isVideo: Boolean = false): Triple<String, String, String>? =
        readableDatabase.rawQuery(
            "SELECT reduced_uri, leaf, nas_name FROM reduced WHERE reduced_uri LIKE ?",
            // Anchored on the kind segment before the id and on the
            // end of the uri after it.
            arrayOf(if (isVideo) "%/video/media/$mediaId" else "%/images/media/$mediaId")
        ).use { c ->
            if (c.moveToFirst()) Triple(c.getString(0), c.getString(1), c.getString(2)) else null
        }

    /** Forget the sent row of a media id. */
    fun unmarkSent(mediaId: Long) {
        // Deletes only the ledger row. Status, policy_applied and reduced rows for the id stay.
        writableDatabase.delete("sent", "media_id = ?", arrayOf(mediaId.toString()))
    }

    /**
     * Deletes by the exact uri key.
     */
    fun deleteReduced(reducedUri: String) {
        writableDatabase.delete("reduced", "reduced_uri = ?", arrayOf(reducedUri))
    }

    /**
     * Returns ids only, so rows with and without a nas_leaf are both included.
     */
    fun allSentIds(): Set<Long> {
        val ids = HashSet<Long>()
        readableDatabase.rawQuery("SELECT media_id FROM sent", null).use { c ->
            while (c.moveToNext()) ids.add(c.getLong(0))
        }
        return ids
    }

    /**
     * CONFLICT_REPLACE rewrites the whole row for the media id. A resend refreshes sent_at and
     * sets nas_leaf, size and taken to the passed values, including the null and 0 defaults.
     */
    fun markSent(
        mediaId: Long, name: String, folder: String, nasLeaf: String? = null,
        size: Long = 0L, taken: Long = 0L
    ) {
        // Also records the file's byte size and capture date.
        val cv = ContentValues().apply {
            put("size", size); put("taken", taken)
            put("media_id", mediaId)
            put("name", name)
            put("folder", folder)
            put("sent_at", System.currentTimeMillis())
            // A null nasLeaf is stored as NULL, which the nas_leaf IS NOT NULL queries then skip.
            put("nas_leaf", nasLeaf)
        }
        writableDatabase.insertWithOnConflict(
            "sent", null, cv, SQLiteDatabase.CONFLICT_REPLACE
        )
    }

    /** Media ids marked as handled once, kept in nas_only_done. */
    private fun ensureNasOnlyTable() {
        // IF NOT EXISTS makes the repeated creation a no-op after the first call.
        writableDatabase.execSQL(
            "CREATE TABLE IF NOT EXISTS nas_only_done (media_id INTEGER PRIMARY KEY)"
        )
    }

    /**
     * Empty input returns before the table is created. INSERT OR IGNORE keeps each id once across
     * calls.
     */
    fun markNasOnlyDone(ids: Collection<Long>) {
        if (ids.isEmpty()) return
        ensureNasOnlyTable()
        val db = writableDatabase
        db.beginTransaction()
        try {
            ids.forEach { db.execSQL("INSERT OR IGNORE INTO nas_only_done (media_id) VALUES (?)", arrayOf(it)) }
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    /**
     * Creating the table first lets a file that was never written return an empty set instead of
     * failing on a missing table.
     */
    fun nasOnlyDone(): Set<Long> {
        ensureNasOnlyTable()
        val out = HashSet<Long>()
        readableDatabase.rawQuery("SELECT media_id FROM nas_only_done", null).use { c ->
            while (c.moveToNext()) out.add(c.getLong(0))
        }
        return out
    }
    /**
     * leaf is nullable because nas_leaf is. taken and sentAt come straight from the ledger
     * columns.
     */
    class SentFull(
        val id: Long, val name: String, val folder: String,
        val leaf: String?, val taken: Long, val sentAt: Long
    )

    /** Full rows of the sent ledger. */
    fun allSentFull(): List<SentFull> {
        /**
         * Reads every ledger row with no filter and no ORDER BY.
         */
        val out = ArrayList<SentFull>()
        readableDatabase.rawQuery(
            "SELECT media_id, name, folder, nas_leaf, taken, sent_at FROM sent", null
        ).use { c ->
            while (c.moveToNext()) out.add(
                SentFull(c.getLong(0), c.getString(1), c.getString(2),
                    c.getString(3), c.getLong(4), c.getLong(5))
            )
        }
        return out
    }

    /**
     * size and taken are 0 for rows written without them.
     */
    class SentRow(val id: Long, val name: String, val size: Long, val taken: Long)

    /** Every ledger row with its signature (name, size, taken). */
    fun allSentRows(): List<SentRow> {
        /**
         * Includes rows whose size and taken are still 0.
         */
        val out = ArrayList<SentRow>()
        readableDatabase.rawQuery("SELECT media_id, name, size, taken FROM sent", null).use { c ->
            while (c.moveToNext()) {
                out.add(SentRow(c.getLong(0), c.getString(1), c.getLong(2), c.getLong(3)))
            }
        }
        return out
    }

    /** Stamp size and capture date onto existing ledger rows. */
    fun fillSignatures(rows: Collection<Triple<Long, Long, Long>>) {  // id, size, taken
        // Each Triple is read as (id, size, taken), and ids without a ledger row change nothing.
        // writableDatabase returns the helper's cached handle, so every update joins the one
        // transaction.
        if (rows.isEmpty()) return
        writableDatabase.beginTransaction()
        try {
            rows.forEach { (id, size, taken) ->
                writableDatabase.execSQL(
                    "UPDATE sent SET size = ?, taken = ? WHERE media_id = ?",
                    arrayOf<Any>(size, taken, id)
                )
            }
            writableDatabase.setTransactionSuccessful()
        } finally { writableDatabase.endTransaction() }
    }

    /** Retag one ledger row under a new media id. Copies name, folder,
     *  sent_at and nas_leaf from the old row, moves its status and
     *  policy marker with it, and drops the old id. */
    fun transferSent(oldId: Long, newId: Long, size: Long, taken: Long) {
        // The INSERT ... SELECT copies the old row under newId with the new size and taken,
        // replacing any row already at newId. If oldId has no ledger row, nothing is inserted, but
        // the delete and the moves below still run.
        writableDatabase.beginTransaction()
        try {
            writableDatabase.execSQL(
                "INSERT OR REPLACE INTO sent " +
                    "(media_id, name, folder, sent_at, nas_leaf, size, taken) " +
                    "SELECT ?, name, folder, sent_at, nas_leaf, ?, ? " +
                    "FROM sent WHERE media_id = ?",
                arrayOf<Any>(newId, size, taken, oldId)
            )
            writableDatabase.execSQL("DELETE FROM sent WHERE media_id = ?", arrayOf<Any>(oldId))
            // UPDATE OR REPLACE drops an existing status row at newId, so the old id's status
            // wins.
            writableDatabase.execSQL(
                "UPDATE OR REPLACE media_status SET media_id = ? WHERE media_id = ?",
                arrayOf<Any>(newId, oldId)
            )
            // UPDATE OR IGNORE skips the row on a key conflict. If newId already has a marker, the
            // old id's marker stays in place.
            writableDatabase.execSQL(
                "UPDATE OR IGNORE policy_applied SET media_id = ? WHERE media_id = ?",
                arrayOf<Any>(newId, oldId)
            )
            writableDatabase.setTransactionSuccessful()
        } finally { writableDatabase.endTransaction() }
    }

    /** The NAS leaf recorded for one media id, if any. */
    fun nasLeafFor(mediaId: Long): String? =
        readableDatabase.rawQuery(
            "SELECT nas_leaf FROM sent WHERE media_id = ?", arrayOf(mediaId.toString())
        ).use { if (it.moveToFirst()) it.getString(0) else null }

    /** A NAS leaf recorded for a phone folder, with or without a
     *  trailing slash. Null rows are skipped. */
    fun nasLeafOfFolder(folder: String): String? {
        // Only trailing slashes are removed. For example, DCIM/Camera/ matches rows stored as
        // DCIM/Camera or DCIM/Camera/. With LIMIT 1 and no ORDER BY, any one matching leaf is
        // returned.
        val f = folder.trimEnd('/')
        readableDatabase.rawQuery(
            "SELECT nas_leaf FROM sent WHERE (folder = ? OR folder = ?) AND nas_leaf IS NOT NULL LIMIT 1",
            arrayOf(f, "$f/")
        ).use { return if (it.moveToFirst()) it.getString(0) else null }
    }

    /** All recorded leaves, keyed by media id. */
    fun allNasLeaves(): Map<Long, String?> {
        // The query excludes NULL leaves, so the values are non-null despite the nullable type.
        val out = HashMap<Long, String?>()
        readableDatabase.rawQuery(
            "SELECT media_id, nas_leaf FROM sent WHERE nas_leaf IS NOT NULL", null
        ).use { c ->
            while (c.moveToNext()) out[c.getLong(0)] = c.getString(1)
        }
        return out
    }

    /**
     * One ledger row with a NAS leaf: its media id, leaf and name.
     */
    class ReceivedRow(val id: Long, val leaf: String, val name: String)

    // ---------------------------------------------------------------
    // Per-media user status. Stored only when not SHARED (absence
    // means SHARED).
    // ---------------------------------------------------------------
    fun allStatuses(): Map<Long, String> {
        /**
         * Ids missing from the map have no stored status.
         */
        val out = HashMap<Long, String>()
        readableDatabase.rawQuery("SELECT media_id, status FROM media_status", null).use { c ->
            while (c.moveToNext()) out[c.getLong(0)] = c.getString(1)
        }
        return out
    }

    /**
     * Exact string match on status.
     */
    fun idsWithStatus(status: String): Set<Long> {
        val ids = HashSet<Long>()
        readableDatabase.rawQuery(
            "SELECT media_id FROM media_status WHERE status = ?", arrayOf(status)
        ).use { while (it.moveToNext()) ids.add(it.getLong(0)) }
        return ids
    }

    /** Set the user-chosen share status. */
    fun setStatus(mediaIds: Collection<Long>, status: String) {
        // For example, status SHARED for ids [5, 6] deletes both rows, while any other string
        // upserts one row per id. Everything runs in one transaction.
        val db = writableDatabase
        db.beginTransaction()
        try {
            for (id in mediaIds) {
                if (status == "SHARED") {
                    // The default — keep it implicit by deleting the row.
                    db.delete("media_status", "media_id = ?", arrayOf(id.toString()))
                } else {
                    val cv = ContentValues().apply {
                        put("media_id", id)
                        put("status", status)
                    }
                    db.insertWithOnConflict(
                        "media_status", null, cv, SQLiteDatabase.CONFLICT_REPLACE
                    )
                }
            }
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    /** Phone-side folder of every ledger row, keyed by media id. */
    fun allSentFolders(): Map<Long, String> {
        // Folders are returned exactly as stored, with or without slashes.
        val out = HashMap<Long, String>()
        readableDatabase.rawQuery("SELECT media_id, folder FROM sent", null).use { c ->
            while (c.moveToNext()) out[c.getLong(0)] = c.getString(1)
        }
        return out
    }

    /** Move the reduced rows of one NAS name from oldLeaf to newLeaf. */
    fun relocateReduced(oldLeaf: String, newLeaf: String, nasName: String) {
        // Touches only rows under oldLeaf with that NAS name. Other names in the leaf stay.
        writableDatabase.execSQL(
            "UPDATE reduced SET leaf = ? WHERE leaf = ? AND nas_name = ?",
            arrayOf(newLeaf, oldLeaf, nasName)
        )
    }

    /**
     * Retarget the rows of a renamed folder in one transaction: its policy,
     * and if the NAS side moved, the ledger, reduced, thumbnail and
     * favorite paths.
     */
    fun renameFolder(
        oldFolder: String,
        newFolder: String,
        oldLeaf: String,
        newLeaf: String,
        nasMoved: Boolean
    ) {
        // All statements share one transaction, so a failure leaves every table as it was.
        writableDatabase.beginTransaction()
        try {
            val normalizedOld = oldFolder.trim('/')
            val normalizedNew = newFolder.trim('/')
            // Policy rows are looked up by folder names trimmed of slashes. allPolicies runs
            // inside the same transaction and sees its writes.
            val rule = allPolicies()[normalizedOld]
            if (rule != null) {
                // An existing rule at the new name wins. The old rule is copied only when that
                // name is free, and it is deleted in either case.
                if (allPolicies()[normalizedNew] == null) {
                    writableDatabase.execSQL(
                        "INSERT OR REPLACE INTO folder_policy " +
                            "(folder, mode, max_side, since, push, targets) VALUES (?,?,?,?,?,?)",
                        arrayOf(
                            normalizedNew, rule.mode, rule.maxSide,
                            rule.since, if (rule.push) 1 else 0, rule.targets
                        )
                    )
                }
                writableDatabase.execSQL(
                    "DELETE FROM folder_policy WHERE folder = ?",
                    arrayOf(normalizedOld)
                )
            }
            // Matches ledger rows stored under the trimmed or the raw old folder and sets folder
            // to newFolder as passed. nas_leaf changes only where it equals oldLeaf.
            if (nasMoved) {
                writableDatabase.execSQL(
                    "UPDATE sent SET folder = ?, " +
                        "nas_leaf = CASE WHEN nas_leaf = ? THEN ? ELSE nas_leaf END " +
                        "WHERE folder = ? OR folder = ?",
                    arrayOf(newFolder, oldLeaf, newLeaf, normalizedOld, oldFolder)
                )
                // Leaf-keyed tables are rewritten only when the leaf string actually changes.
                if (oldLeaf != newLeaf) {
                    writableDatabase.execSQL(
                        "UPDATE reduced SET leaf = ? WHERE leaf = ?",
                        arrayOf(newLeaf, oldLeaf)
                    )
                    // UPDATE OR REPLACE deletes a newLeaf flag for the same name that would
                    // collide, then moves the old one.
                    writableDatabase.execSQL(
                        "UPDATE OR REPLACE thumb_done SET leaf = ? WHERE leaf = ?",
                        arrayOf(newLeaf, oldLeaf)
                    )
                    // substr is 1-based. For example, oldLeaf Trip, newLeaf Trip2 and path
                    // Trip/a.jpg give substr(path, 5) = /a.jpg, so the new path is Trip2/a.jpg.
                    writableDatabase.execSQL(
                        "UPDATE fav SET nas_path = ? || substr(nas_path, ?) " +
                            "WHERE nas_path LIKE ?",
                        arrayOf(newLeaf, oldLeaf.length + 1, "$oldLeaf/%")
                    )
                }
            }
            writableDatabase.setTransactionSuccessful()
        } finally {
            writableDatabase.endTransaction()
        }
    }

    /**
     * Drop every row tied to a phone folder and its NAS leaf in one
     * transaction.
     */
    fun forgetFolder(folder: String, leaf: String) {
        // All deletes share one transaction, so a failure leaves every table as it was.
        writableDatabase.beginTransaction()
        try {
            val n = folder.trim('/')
            // Status and policy markers are found through the sent rows, so they must be deleted
            // before those rows are.
            writableDatabase.execSQL(
                "DELETE FROM media_status WHERE media_id IN " +
                    "(SELECT media_id FROM sent WHERE folder = ? OR folder = ?)",
                arrayOf(n, folder)
            )
            writableDatabase.execSQL(
                "DELETE FROM policy_applied WHERE media_id IN " +
                    "(SELECT media_id FROM sent WHERE folder = ? OR folder = ?)",
                arrayOf(n, folder)
            )
            writableDatabase.execSQL(
                "DELETE FROM sent WHERE folder = ? OR folder = ?",
                arrayOf(n, folder)
            )
            // Policy rows are keyed by the trimmed folder only.
            writableDatabase.execSQL("DELETE FROM folder_policy WHERE folder = ?", arrayOf(n))
            writableDatabase.execSQL("DELETE FROM reduced WHERE leaf = ?", arrayOf(leaf))
            writableDatabase.execSQL("DELETE FROM thumb_done WHERE leaf = ?", arrayOf(leaf))
            // Removes favorites whose remembered path lies under the leaf, matched by the leaf/
            // prefix.
            writableDatabase.execSQL("DELETE FROM fav WHERE nas_path LIKE ?", arrayOf("$leaf/%"))
            writableDatabase.setTransactionSuccessful()
        } finally {
            writableDatabase.endTransaction()
        }
    }

    /**
     * LinkedHashMap keeps cursor order. A NULL targets value falls back to "*".
     */
    fun allPolicies(): Map<String, FolderRule> {
        val out = LinkedHashMap<String, FolderRule>()
        readableDatabase.rawQuery(
            "SELECT folder, mode, max_side, since, push, targets FROM folder_policy", null
        ).use { c ->
            while (c.moveToNext()) {
                val f = c.getString(0)
                out[f] = FolderRule(
                    f, c.getString(1), c.getInt(2), c.getLong(3), c.getInt(4) != 0,
                    c.getString(5) ?: "*"
                )
            }
        }
        return out
    }

    /**
     * The targets default here is an empty string, not the column's "*". CONFLICT_REPLACE replaces
     * the whole rule of an existing folder.
     */
    fun setPolicy(
        folder: String, mode: String, maxSide: Int, since: Long,
        push: Boolean = false, targets: String = ""
    ) {
        val cv = ContentValues().apply {
            put("folder", folder)
            put("mode", mode)
            put("max_side", maxSide)
            put("since", since)
            put("push", if (push) 1 else 0)
            put("targets", targets)
        }
        writableDatabase.insertWithOnConflict(
            "folder_policy", null, cv, SQLiteDatabase.CONFLICT_REPLACE
        )
    }

    /**
     * Matches the folder string exactly, with no slash trimming.
     */
    fun deletePolicy(folder: String) {
        writableDatabase.delete("folder_policy", "folder = ?", arrayOf(folder))
    }

    /** Ids the policy has already been applied to. */
    fun policyAppliedIds(): Set<Long> {
        // Every marked id, in no particular order.
        val ids = HashSet<Long>()
        readableDatabase.rawQuery("SELECT media_id FROM policy_applied", null).use { c ->
            while (c.moveToNext()) ids.add(c.getLong(0))
        }
        return ids
    }

    /**
     * INSERT OR IGNORE keeps each id once, and an empty collection commits an empty transaction.
     */
    fun markPolicyApplied(ids: Collection<Long>) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            for (id in ids) {
                db.execSQL("INSERT OR IGNORE INTO policy_applied (media_id) VALUES (?)", arrayOf(id))
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Filenames known to be on the NAS, as (leaf, name) pairs: ledger
     * rows with a nas_leaf whose media id still exists, plus reduced
     * copies whose uri tail id still exists.
     */
    fun knownNasFiles(existing: Set<Long>): Set<Pair<String, String>> {
        // Ledger rows count only when their media id is in existing and they have a leaf. Reduced
        // rows take the id from the text after the last slash without checking the images or video
        // segment, so a uri ending /images/media/42 counts when 42 is in existing.
        val out = HashSet<Pair<String, String>>()
        readableDatabase.rawQuery(
            "SELECT media_id, nas_leaf, name FROM sent WHERE nas_leaf IS NOT NULL", null
        ).use { c ->
            while (c.moveToNext()) {
                if (c.getLong(0) in existing) out.add(c.getString(1) to c.getString(2))
            }
        }
        readableDatabase.rawQuery(
            "SELECT reduced_uri, leaf, nas_name FROM reduced", null
        ).use { c ->
            while (c.moveToNext()) {
                val id = c.getString(0).substringAfterLast('/').toLongOrNull() ?: continue
                if (id in existing) out.add(c.getString(1) to c.getString(2))
            }
        }
        return out
    }

    /** (leaf, name) → epoch of push. */
    fun pushDoneMap(): Map<Pair<String, String>, Long> {
        // Keyed by (leaf, name), with the stored epoch as the value.
        val out = HashMap<Pair<String, String>, Long>()
        readableDatabase.rawQuery(
            "SELECT leaf, name, epoch FROM push_done", null
        ).use { c ->
            while (c.moveToNext()) out[c.getString(0) to c.getString(1)] = c.getLong(2)
        }
        return out
    }

    /**
     * INSERT OR REPLACE overwrites the epoch of an already recorded item.
     */
    fun markPushDone(leaf: String, name: String, epoch: Long) {
        writableDatabase.execSQL(
            "INSERT OR REPLACE INTO push_done (leaf, name, epoch) VALUES (?, ?, ?)",
            arrayOf(leaf, name, epoch)
        )
    }

    /**
     * Ledger rows with a nas_leaf whose media id still exists in the
     * store.
     */
    fun receivedRows(existing: Set<Long>): List<ReceivedRow> {
        // Both the NULL-leaf filter and the existing check apply, so a row needs both to be
        // returned.
        val out = ArrayList<ReceivedRow>()
        readableDatabase.rawQuery(
            "SELECT media_id, nas_leaf, name FROM sent WHERE nas_leaf IS NOT NULL", null
        ).use { c ->
            while (c.moveToNext()) {
                if (c.getLong(0) !in existing) continue
                out += ReceivedRow(c.getLong(0), c.getString(1), c.getString(2))
            }
        }
        return out
    }

    /** Media ids of the reduced copies under a leaf. */
    fun reducedIdsOfLeaf(leaf: String): List<Long> {
        // Tails that are not numbers are skipped, and photo and video copies are not told apart.
        val ids = ArrayList<Long>()
        readableDatabase.rawQuery(
            "SELECT reduced_uri FROM reduced WHERE leaf = ?", arrayOf(leaf)
        ).use { c ->
            while (c.moveToNext()) {
                c.getString(0).substringAfterLast('/').toLongOrNull()?.let(ids::add)
            }
        }
        return ids
    }

    /**
     * Re-point a moved NAS leaf in one transaction: ledger nas_leaf,
     * reduced copies, push_done and thumb_done. `movedIds` get their
     * phone folder set to `newFolder`.
     */
    fun relinkReceivedLeaf(oldLeaf: String, newLeaf: String, newFolder: String, movedIds: Collection<Long>) {
        // All updates share one transaction. The folder change applies only to movedIds, while the
        // nas_leaf change applies to every row on oldLeaf.
        writableDatabase.beginTransaction()
        try {
            writableDatabase.execSQL(
                "UPDATE sent SET nas_leaf = ? WHERE nas_leaf = ?",
                arrayOf(newLeaf, oldLeaf)
            )
            for (id in movedIds) {
                writableDatabase.execSQL(
                    "UPDATE sent SET folder = ? WHERE media_id = ?",
                    arrayOf(newFolder, id)
                )
            }
            // reduced is keyed by uri, so changing leaf cannot collide and needs no conflict
            // clause.
            writableDatabase.execSQL(
                "UPDATE reduced SET leaf = ? WHERE leaf = ?",
                arrayOf(newLeaf, oldLeaf)
            )
            // UPDATE OR REPLACE deletes an existing newLeaf row for the same name before moving
            // the old one, so the old leaf's epoch is the one kept.
            writableDatabase.execSQL(
                "UPDATE OR REPLACE push_done SET leaf = ? WHERE leaf = ?",
                arrayOf(newLeaf, oldLeaf)
            )
            writableDatabase.execSQL(
                "UPDATE OR REPLACE thumb_done SET leaf = ? WHERE leaf = ?",
                arrayOf(newLeaf, oldLeaf)
            )
            writableDatabase.setTransactionSuccessful()
        } finally {
            writableDatabase.endTransaction()
        }
    }
}
