package com.example.photosynthesis

import android.content.Context
import android.media.ExifInterface
import android.media.MediaMetadataRetriever
import android.text.format.Formatter

import java.io.File
import java.text.DateFormat
import java.util.Date

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Metadados do item para as informações do visualizador.
 *  Varia por origem: telefone usa os dados da MediaStore; NAS lista o
 *  diretório no servidor (tamanho e data) e lê o arquivo já cacheado
 *  (dimensões, duração de vídeo via MediaMetadataRetriever; EXIF de foto via
 *  ExifInterface).
 *
 *  IO-bound, por isso `suspend` + Dispatchers.IO. Chaves devolvidas
 *  são rótulos já traduzidos (string resources). */
object MediaInfo {
    suspend fun load(context: Context, e: ViewerItem): List<Pair<String, String>> =
        withContext(Dispatchers.IO) {
            val rows = ArrayList<Pair<String, String>>()
            val df = DateFormat.getDateTimeInstance(
                DateFormat.MEDIUM, DateFormat.MEDIUM)
            fun add(k: Int, v: String?) {
                // Null or blank values never become rows, so absent metadata leaves no empty
                // label.
                if (!v.isNullOrBlank()) rows.add(context.getString(k) to v)
            }
            add(R.string.info_name, e.name)
            val phone = e.phone
            val nas = e.nas
            try {
                // Cópia do arquivo do NAS já no cache do visualizador, se houver.
                var nasFile: File? = null
                if (phone != null) {
                    add(R.string.info_source, context.getString(R.string.info_src_phone))
                    add(R.string.info_folder, phone.folder)
                    if (phone.size > 0) add(R.string.info_size, Formatter.formatFileSize(context, phone.size))
                    // dateAdded is in seconds, so it becomes ms only when dateTaken is missing:
                    // 1_700_000_000 s → 1_700_000_000_000 ms.
                    val taken = if (phone.dateTaken > 0) phone.dateTaken else phone.dateAdded * 1000L
                    if (taken > 0) add(R.string.info_date, df.format(Date(taken)))
                } else if (nas != null) {
                    add(R.string.info_source, context.getString(R.string.info_src_nas))
                    add(R.string.info_folder, nas.first)
                    // Metadados do servidor (tamanho + data sem baixar nada): uma
                    // listagem do diretório via o mesmo caminho da lixeira.
                    try {
                        val cfg = AppSettings(context)
                        val base = TrashEngine.url(cfg, nas.first)
                        val auth = TrashEngine.auth(cfg)
                        val meta = HashMap<String, Pair<Long, Long>>()
                        TrashEngine.listDir("$base/", auth, meta)
                        // The listing is keyed by file name and holds (size, updated). A name
                        // absent from it adds neither row.
                        meta[nas.second]?.let { (size, updated) ->
                            if (size > 0) add(R.string.info_size,
                                Formatter.formatFileSize(context, size))
                            if (updated > 0) add(R.string.info_date_nas, df.format(Date(updated)))
                        }
                    } catch (ce: CancellationException) {
                        // Cancellation is rethrown here so the generic catch below does not
                        // swallow it.
                        throw ce
                    } catch (_: Exception) { /* sem metadados do servidor: segue local */ }
                    val cand = File(File(context.cacheDir, "viewer"),
                        nas.first.replace('/', '_') + "__" + nas.second)
                    // An empty cached file counts as absent.
                    if (cand.exists() && cand.length() > 0) nasFile = cand
                }
                if (e.isVideo) {
                    // Dimensões + duração via MediaMetadataRetriever (lê da URI
                    // base da MediaStore ou do arquivo cacheado do NAS).
                    val r = MediaMetadataRetriever()
                    try {
                        if (phone != null) r.setDataSource(context, phone.baseUri)
                        else if (nasFile != null) r.setDataSource(nasFile.absolutePath)
                        val w = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                        val h = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                        if (w != null && h != null) add(R.string.info_dims, "$w × $h")
                        val dur = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                            ?.toLongOrNull()
                        if (dur != null) add(R.string.info_duration, formatDuration(dur))
                    } catch (_: Exception) {
                    } finally {
                        // Release runs even after a failure, and its own error is ignored so the
                        // rows are still returned.
                        try { r.release() } catch (_: Exception) {}
                    }
                    // Videos end here. EXIF is read only for photos.
                    return@withContext rows
                }
                // Foto: EXIF via ExifInterface (abre por content:// do local ou
                // path do arquivo cacheado do NAS).
                val exif: ExifInterface? = when {
                    phone != null -> {
                        // Tenta a URI e depois a base; cada tentativa falha
                        // independente e ExifInterface nula não mostra EXIF.
                        var ex: ExifInterface? = null
                        for (u in listOf(phone.uri, phone.baseUri)) {
                            try {
                                context.contentResolver.openInputStream(u)?.use {
                                    ex = ExifInterface(it)
                                }
                            } catch (_: Exception) {}
                            // The first stream that yields an ExifInterface wins, so baseUri is
                            // tried only if uri fails.
                            if (ex != null) break
                        }
                        ex
                    }
                    nasFile != null -> try { ExifInterface(nasFile.absolutePath) }
                        catch (_: Exception) { null }
                    else -> null
                }
                if (exif == null) return@withContext rows
                // A missing tag reads as 0, and the > 0 check drops it.
                val w = exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0)
                val h = exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0)
                if (w > 0 && h > 0) add(R.string.info_dims, "$w × $h")
                add(R.string.info_taken,
                    exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL))
                // With neither make nor model this joins to "", which add() skips as blank.
                val cam = listOfNotNull(
                    exif.getAttribute(ExifInterface.TAG_MAKE),
                    exif.getAttribute(ExifInterface.TAG_MODEL),
                ).joinToString(" ")
                add(R.string.info_camera, cam)
                // The filled array is discarded. Only the yes/no result is shown.
                val hasGps = exif.getLatLong(FloatArray(2))
                add(R.string.info_gps,
                    context.getString(if (hasGps) R.string.info_yes else R.string.info_no))
            } catch (ce: CancellationException) {
                throw ce                                   // cooperação normal
            } catch (_: Exception) { /* erro: devolve o que já tiver */ }
            rows
        }

    /**
     * 125_000 ms → 125 s → "2:05". Minutes are not split into hours: 3_725_000 ms → "62:05".
     */
    private fun formatDuration(ms: Long): String {
        val s = ms / 1000
        return String.format("%d:%02d", s / 60, s % 60)
    }
}
