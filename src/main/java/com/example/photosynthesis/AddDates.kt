/*
 * Merges new media timestamps into a folder's .phosy_dates.json on the server. It reads the
 * current map, overlays the entries with positive values, PUTs the whole object back and then
 * drops that folder's cache entry. It returns false on a failed read, a non-2xx status or an
 * exception, and rethrows cancellation.
 */
package com.example.photosynthesis

import android.content.Context
import java.util.concurrent.CancellationException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

// ─── Dates ───────────────────────────────────────────────────

internal fun TrashEngine.addDates(context: Context, entries: Map<String, Long>, parts: Array<String>): Boolean {
    if (entries.isEmpty()) return true
    return try {
        val settings = AppSettings(context)
        val auth = TrashEngine.auth(settings)
        // A failed read stops here, so the file is never overwritten with only the new entries.
        val current = TrashEngine.readDates(settings, auth, *parts) ?: return false
        val merged = HashMap(current)
        merged.putAll(entries.filterValues { it > 0 })
        val obj = JSONObject()
        merged.forEach { (name, ts) -> obj.put(name, ts) }
        val ok = TrashEngine.code(
            Request.Builder()
                .url(TrashEngine.url(settings, *parts, ".phosy_dates.json"))
                .header("Authorization", auth)
                .put(obj.toString().toRequestBody("application/json".toMediaType()))
                .build(),
        ) in 200..299
        // The cache entry is dropped even when the PUT failed.
        TrashEngine.datesCache.remove(parts.joinToString("/"))
        ok
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        false
    }
}
