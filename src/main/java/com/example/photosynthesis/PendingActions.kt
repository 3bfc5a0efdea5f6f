package com.example.photosynthesis

import android.content.Context
import androidx.core.content.edit
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object PendingActions {

    /** 统计条数 + 一个稳定 key，供通知去重。 */
    class Summary(
        val ready: Int,
        val trashed: Int,
        val copies: Int,
        val failures: Int,
    ) {
        val total get() = ready + trashed + copies + failures
        /**
         * For example, 2 ready, 0 trashed, 1 copy and 0 failures give "2/0/1/0".
         */
        fun key() = "$ready/$trashed/$copies/$failures"
    }

    private inline fun <T> safe(default: T, block: () -> T): T =
        try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            default
        }

    /**
     * 单项采集失败只该影响它自己那一项（显示成 0），不该让整个摘要的采集崩掉——
     * [withNas] 控制是否连 NAS 远端一起查询。
     */
    suspend fun compute(context: Context, withNas: Boolean = true): Summary = withContext(Dispatchers.IO) {
        val db = SentDb(context)
        val failures = safe(0) { db.failureCount() }
        var ready = 0
        var trashed = 0
        safe<Unit>(Unit) {
            val readyIds = db.idsWithStatus("NAS_READY")
            val trashedIds = db.idsWithStatus("NAS_TRASHED")
            if (readyIds.isNotEmpty() || trashedIds.isNotEmpty()) {
                // Without media permission, ready and trashed stay 0.
                if (SyncEngine.hasMediaPermission(context)) {
                    val s = AppSettings(context)
                    val regular = s.folders.filterNot(ReduceEngine::isManagedFolder).toSet()
                    // Only IDs still present in regular folders or managed roots are counted.
                    val presentIds = (SyncEngine.listMedia(context, regular)
                        + SyncEngine.listMedia(context, emptySet(), ReduceEngine.MANAGED_ROOTS))
                        .map { it.id }.toSet()
                    ready = readyIds.count { it in presentIds }
                    trashed = trashedIds.count { it in presentIds }
                }
            }
        }
        // Withdrawals in KEEP mode are excluded; every other withdrawal adds its item count.
        val copies = if (!withNas) 0 else safe(0) {
            RulesSync.pendingWithdrawals(context)
                .filter { it.mode != "KEEP" }
                .sumOf { it.items.size }
        }
        Summary(ready, trashed, copies, failures)
    }

    /** 计算 + 弹通知（有变化才弹）。 */
    suspend fun notify(context: Context) {
        val c = compute(context)
        val prefs = context.getSharedPreferences("photosynthesis_settings", Context.MODE_PRIVATE)
        if (c.total == 0) {
            Notifier.clearTodo(context)
            prefs.edit { remove("todoKey") }
            return
        }
        val key = c.key()
        // The stored key defaults to "", so the first nonzero summary is always posted.
        if (prefs.getString("todoKey", "") == key) return  // 内容没变，不重复打扰
        prefs.edit { putString("todoKey", key) }
        val parts = mutableListOf<String>()
        if (c.ready > 0) parts += AppLocale.str(context, R.string.todo_n_ready, c.ready)
        if (c.trashed > 0) parts += AppLocale.str(context, R.string.todo_n_trashed, c.trashed)
        if (c.copies > 0) parts += AppLocale.str(context, R.string.todo_n_copies, c.copies)
        if (c.failures > 0) parts += AppLocale.str(context, R.string.todo_n_failures, c.failures)
        val summary = parts.joinToString(" · ")
        Notifier.showTodo(context, AppLocale.str(context, R.string.todo_notif, summary))
    }

    // 距上次显示超过 REPEAT_MS 才再次显示。
    @Volatile
    var lastShownAt: Long = 0L
    /**
     * 5 × 60,000 ms is 300,000 ms, which is five minutes.
     */
    private const val REPEAT_MS = 5 * 60_000L

    /**
     * The strict ">" means exactly five minutes does not qualify; an initial lastShownAt of 0
     * shows immediately.
     */
    fun shouldShow(): Boolean = System.currentTimeMillis() - lastShownAt > REPEAT_MS
}
