/*
 * Applies a changed rule to one reduced media item in one of three modes. SHARED restores the
 * original through SyncEngine.downloadOriginal. NAS_DELETE drops the local reduced copy once the
 * original is listed on the NAS. NAS_REDUCE replaces the reduced copy with one of the requested
 * size: for photos it first tries to import a matching reduced file already on the NAS, and
 * otherwise downloads the original into a cache file and reduces it locally. URIs returned by
 * ReduceEngine.discard go into leftovers when it is non-null. Any other exception becomes a
 * translated error string, while cancellation is rethrown.
 */
package com.example.photosynthesis

import android.content.Context
import android.net.Uri
import okhttp3.Credentials
import okhttp3.Request
import java.io.File
import java.util.concurrent.CancellationException

/**
 * JEDNA změna pro JEDEN snímek při změně pravidla.
 *
 * Vrací "" při úspěchu, "=" když už zmenšenina má požadovanou velikost,
 * jinak popis chyby. Dočasné soubory vždy smaže.
 */
internal suspend fun SyncEngine.applyRuleToReduced(context: Context, reduced: MediaItem, mode: String, photoSide: Int, leftovers: MutableList<Uri>?): String {
    // s supplies the target sides, photo quality and NAS credentials that NAS_REDUCE uses.
    val s = AppSettings(context)
    val sent = SentDb(context)
    return try {
        when (mode) {
            "SHARED" -> {
                val err = SyncEngine.downloadOriginal(context, reduced, leftovers)
                // Pozor: o úspěchu rozhoduje isOriginalRestored, nikdy samotné "".
                if (SyncEngine.isOriginalRestored(context, err)) "" else err
            }
            "NAS_DELETE" -> {
                // A null from resolveOriginal returns the missing-original message before the NAS
                // listing is fetched.
                val (reducedUri, leaf, nasName) = SyncEngine.resolveOriginal(context, reduced)
                    ?: return SyncEngine.tr(context, R.string.eng_ar_orig_missing)
                // The local copy is deleted only if the same leaf and NAS name are listed on the
                // NAS.
                if ((leaf to nasName) !in TrashEngine.listNasFiles(context))
                    return SyncEngine.tr(context, R.string.eng_ar_orig_absent)
                leftovers?.addAll(ReduceEngine.discard(context, listOf(Uri.parse(reducedUri))))
                ""
            }
            "NAS_REDUCE" -> {
                // For example, a photo with photoSide 0 uses s.reducedMaxSide, and photoSide 1600
                // overrides it; a video always uses s.reducedVideoSide whatever photoSide is.
                val side = when {
                    reduced.isVideo -> s.reducedVideoSide
                    photoSide > 0 -> photoSide  // zadaná velikost fotky má přednost
                    else -> s.reducedMaxSide
                }
                val suffix = "_phosy_" + ReduceEngine.sizeLetter(side, reduced.isVideo)
                // If the current name already carries the suffix for the target size, nothing is
                // downloaded and "=" is returned.
                if (reduced.name.contains(suffix)) "="
                else {
                    val (reducedUri, leaf, nasName) = SyncEngine.resolveOriginal(context, reduced)
                        ?: return SyncEngine.tr(context, R.string.eng_ar_orig_missing)
                    // The finally block deletes this file on every exit, including the early
                    // returns inside the download.
                    val tmpFile = File(context.cacheDir, "dl_" + System.nanoTime() + ".tmp")
                    try {
                        // Hotovou zmenšeninu odpovídající velikosti stáhneme z NASu místo originálu.
                        var shared = false
                        if (!reduced.isVideo) {
                            // The NAS copy is used only when its name has the same size suffix and
                            // downloadReduced returns null.
                            val targetName = TrashEngine.findReduced(context, leaf, nasName)
                            if (targetName != null && targetName.contains(suffix)
                                && TrashEngine.downloadReduced(context, leaf, targetName, tmpFile) == null) {
                                // An import failure is swallowed, so shared stays false and the
                                // original is downloaded instead; cancellation still propagates.
                                try {
                                    val created = ReduceEngine.importReducedFile(context, tmpFile, targetName, reduced.folder)
                                    sent.markReduced(created.uri.toString(), leaf, nasName)
                                    leftovers?.addAll(ReduceEngine.discard(context, listOf(Uri.parse(reducedUri))))
                                    shared = true
                                } catch (e: Exception) { if (e is CancellationException) throw e }
                            }
                        }
                        if (!shared) {
                            // Asking for identity encoding keeps the body uncompressed, so
                            // contentLength can be compared with the bytes written.
                            val req = Request.Builder()
                                .url(TrashEngine.url(s, leaf, nasName))
                                .header("Authorization", Credentials.basic(s.user, s.password))
                                .header("Accept-Encoding", "identity")
                                .get().build()
                            SyncEngine.client.newCall(req).execute().use { resp ->
                                if (!resp.isSuccessful) return SyncEngine.tr(context, R.string.eng_ar_notfound_code, resp.code)
                                val body = resp.body ?: return SyncEngine.tr(context, R.string.eng_dr_empty)
                                val expected = body.contentLength()
                                val received = body.byteStream().use { inp -> tmpFile.outputStream().use { out -> inp.copyTo(out) } }
                                // An unknown length (-1) or 0 skips the check; otherwise, for
                                // example, 800 of 1000 bytes returns the incomplete message.
                                if (expected > 0 && received != expected)
                                    return SyncEngine.tr(context, R.string.eng_dl_incomplete, received, expected)
                            }
                            // Videos are reduced without s.reducedQuality, while photos are
                            // recompressed with it at the chosen side.
                            val created = if (reduced.isVideo)
                                ReduceEngine.createReducedVideoFromFile(context, tmpFile, nasName, side, reduced.folder)
                            else
                                ReduceEngine.createReducedFromFile(context, tmpFile, nasName, side, s.reducedQuality, reduced.folder)
                            // The new copy is recorded against the same leaf and NAS name as the
                            // original, so later lookups resolve to it.
                            sent.markReduced(created.uri.toString(), leaf, nasName)
                            SyncEngine.publishReduced(context, leaf, created.uri, nasName)
                            // The old reduced copy is discarded only after the new one has been
                            // created, marked and published.
                            leftovers?.addAll(ReduceEngine.discard(context, listOf(Uri.parse(reducedUri))))
                        }
                        ""
                    } finally { tmpFile.delete() }
                }
            }
            else -> SyncEngine.tr(context, R.string.eng_ar_mode)
        }
    } catch (e: Exception) { if (e is CancellationException) throw e; SyncEngine.tr(context, R.string.eng_dr_failed, e.message.toString()) }
}
