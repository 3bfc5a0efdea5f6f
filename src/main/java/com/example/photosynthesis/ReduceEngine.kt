package com.example.photosynthesis

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.media.ExifInterface
import android.media.MediaMetadataRetriever
import android.media.MediaScannerConnection
import android.net.Uri
import android.provider.MediaStore
import androidx.media3.common.Effect
import androidx.media3.common.MimeTypes
import androidx.media3.effect.Presentation
import androidx.media3.transformer.Composition
import androidx.media3.transformer.DefaultEncoderFactory
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.Effects
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.Transformer
import androidx.media3.transformer.VideoEncoderSettings
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.attribute.FileTime
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Réduction des photos et vidéos : redimensionnement, recompression, conservation de la date
 * de prise de vue, puis enregistrement dans MediaStore.
 */
object ReduceEngine {

    class ReducedResult(val uri: Uri, val metadataOk: Boolean)

    const val RECEIVED_ROOT = "DCIM/PhotoSynthesis/"
    const val REDUCED_FOLDER = "Pictures/PhotoSynthesis/"
    const val REDUCED_VIDEO_FOLDER = "Movies/PhotoSynthesis/"

    // Tags EXIF recopiés de l'original vers le réduit.
    private val EXIF_TAGS = arrayOf(
        ExifInterface.TAG_DATETIME, ExifInterface.TAG_DATETIME_ORIGINAL,
        ExifInterface.TAG_DATETIME_DIGITIZED,
        ExifInterface.TAG_MAKE, ExifInterface.TAG_MODEL,
        ExifInterface.TAG_GPS_LATITUDE, ExifInterface.TAG_GPS_LATITUDE_REF,
        ExifInterface.TAG_GPS_LONGITUDE, ExifInterface.TAG_GPS_LONGITUDE_REF,
        ExifInterface.TAG_GPS_ALTITUDE, ExifInterface.TAG_GPS_ALTITUDE_REF,
        ExifInterface.TAG_GPS_TIMESTAMP, ExifInterface.TAG_GPS_DATESTAMP,
        ExifInterface.TAG_EXPOSURE_TIME, ExifInterface.TAG_F_NUMBER,
        ExifInterface.TAG_FOCAL_LENGTH
    )

    /** Dossiers « réduits » gérés par l'app. */
    val REDUCED_FOLDERS = setOf(
        RECEIVED_ROOT,
        REDUCED_FOLDER,
        REDUCED_VIDEO_FOLDER
    )
    fun isReducedFolder(folder: String): Boolean = folder in REDUCED_FOLDERS

    // Racines des dossiers gérés par l'app.
    val MANAGED_ROOTS = listOf(
        RECEIVED_ROOT,
        REDUCED_FOLDER,
        REDUCED_VIDEO_FOLDER
    )

    /** Racine gérée par l'app si [folder] y appartient, sinon null. */
    fun managedRootOf(folder: String): String? {
        val f = folder.trim()
        return MANAGED_ROOTS.map { it.trim('/') }.firstOrNull { f == it || f.startsWith("$it/") }
    }

    fun isManagedFolder(folder: String): Boolean =
        MANAGED_ROOTS.any { folder.startsWith(it) }

    /** Dossier de réception d'un import : DCIM/PhotoSynthesis/<leaf>/. */
    fun importFolder(leaf: String, video: Boolean): String {
        return "$RECEIVED_ROOT${leaf.trim()}/"
    }

    /** Suffixe de réduction (_reduit ou _phosy_X, suivi éventuellement de « (N) ») en fin de nom de base. */
    private val REDUCED_NAME = Regex("(_phosy_[smlc]|_reduit)( \\(\\d+\\))?$")

    /** Un nom porte-t-il une suffixe de réduction (un réduit) ? */
    fun isReducedName(name: String): Boolean = REDUCED_NAME.containsMatchIn(name.substringBeforeLast('.'))

    /** Nom de base d'un fichier réduit sans sa suffixe (ou le nom tel quel si aucune). */
    fun originalBaseName(reducedName: String): String =
        REDUCED_NAME.replace(reducedName.substringBeforeLast('.'), "")

    /** Lettre de suffixe de taille (_phosy_X). */
    fun sizeLetter(px: Int, video: Boolean): String {
        return when {
            !video && px == 1280 || video && px == 480 -> "s"
            !video && px == 1920 || video && px == 720 -> "m"
            !video && px == 2560 || video && px == 1080 -> "l"
            else -> "c"
        }
    }

    /** Vrai si un média est un réduit (dossier réduit ou nom à suffixe). */
    fun isReducedItem(item: MediaItem): Boolean = isReducedFolder(item.folder) || isReducedName(item.name)

    /**
     * Dossier de destination d'un réduit créé : par défaut dans le miroir de l'original
     * (même dossier MediaStore) ; utilise [fallback] à défaut ou si ce dossier est lui-même réduit.
     */
    internal fun targetFolder(folder: String, fallback: String): String {
        val f = folder.trim()
        return if (f.isEmpty() || isReducedFolder(f)) fallback else if (f.endsWith("/")) f else "$f/"
    }

    /**
     * Résumé lisible des dates d'un média : prise de vue, ajout et modification MediaStore,
     * et date de modification du fichier lui-même.
     */
    fun describeDates(context: Context, uri: Uri): String {
        try {
            context.contentResolver.query(uri, arrayOf("datetaken", "date_added", "date_modified"), null, null, null)?.use { c ->
                if (!c.moveToFirst()) return AppLocale.str(context, R.string.trash_dates_unknown)
                    val f = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault())
                    fun fmt(ms: Long) = if (ms <= 0) "" else f.format(Date(ms))
                    var fileMod = ""
                    try {
                        context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)?.use { d ->
                            if (d.moveToFirst()) d.getString(0)?.let { fileMod = fmt(File(it).lastModified()) }
                        }
                    } catch (_: Exception) { fileMod = AppLocale.str(context, R.string.trash_file_unreadable) }
                    return AppLocale.str(context, R.string.trash_dates_fmt,
                        fmt(c.getLong(0)),       // D. take
                        fmt(c.getLong(1) * 1000),// Added
                        fmt(c.getLong(2) * 1000),// Mod
                        fileMod)
            }
            return AppLocale.str(context, R.string.trash_dates_unknown)
        } catch (_: Exception) {}
        return AppLocale.str(context, R.string.trash_dates_unreadable)
    }

    /** Fixe la date de prise de vue [takenMs] dans MediaStore et sur le fichier lui-même. */
    fun keepDate(context: Context, uri: Uri, takenMs: Long) {
        if (takenMs <= 0) return
        val r = context.contentResolver
        // MediaStore d'abord, puis le fichier, puis les dates MediaStore sont réécrites une seconde fois.
        try { val v = ContentValues(); v.put("datetaken", takenMs); v.put("date_modified", takenMs/1000); v.put("date_added", takenMs/1000); r.update(uri, v, null, null) } catch (_: Exception) {}
        touchFile(context, uri, takenMs)
        try { val v2 = ContentValues(); v2.put("date_modified", takenMs/1000); v2.put("date_added", takenMs/1000); r.update(uri, v2, null, null) } catch (_: Exception) {}
    }

    /**
     * Aligne la date de modification du fichier réellement stocké (chemin MediaStore DATA) sur
     * [takenMs], puis demande un nouveau scan. Retourne vrai si la date du fichier est à 2 s
     * près de [takenMs].
     */
    fun touchFile(context: Context, uri: Uri, takenMs: Long): Boolean {
        if (takenMs <= 0) return false
        return try {
            val path = context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)?.use { d ->
                if (d.moveToFirst()) d.getString(0) else null
            } ?: return false
            val f = File(path)
            // File.setLastModified d'abord, NIO Files en secours si la date n'a pas été prise.
            var ok = f.setLastModified(takenMs)
            if (!ok || abs(f.lastModified() - takenMs) > 2000) {
                try { Files.setLastModifiedTime(f.toPath(),
                    FileTime.fromMillis(takenMs)) } catch (_: Exception) {}
                ok = abs(f.lastModified() - takenMs) <= 2000
            }
            // Demande au scanner de (ré)indexer le fichier.
            MediaScannerConnection.scanFile(context, arrayOf(path), null, null)
            ok
        } catch (_: Exception) { false }
    }

    /**
     * Produit un réduit de [item] : côté le plus long ramené à [maxSide], JPEG de qualité
     * [quality], EXIF recopiés, enregistré dans MediaStore avec la date de prise de l'original.
     */
    fun createReduced(
        context: Context,
        item: MediaItem,
        maxSide: Int,
        quality: Int
    ): ReducedResult {
        val resolver = context.contentResolver

        // 1. Décodage avec redimensionnement direct à la taille cible
        val source = ImageDecoder.createSource(resolver, item.uri)
        val bitmap = ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
            val w = info.size.width
            val h = info.size.height
            val longest = max(w, h)
            if (longest > maxSide) {
                val scale = maxSide.toFloat() / longest
                val tw = (w * scale).toInt().coerceAtLeast(1)
                val th = (h * scale).toInt().coerceAtLeast(1)
                decoder.setTargetSize(tw, th)
            }
            decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
        }

        // 2. Compression JPEG vers un fichier temporaire
        val temp = File(context.cacheDir, "reduit_${item.id}.jpg")
        try {
            temp.outputStream().use { out ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)
            }
            bitmap.recycle()

            // 3. Recopie des metadonnees EXIF de la source vers le fichier temporaire
            val metaOk = copyExif(resolver, item.uri, temp)

            // 4. Enregistrement dans MediaStore
            val cleanName = item.name.substringBeforeLast('.')
            val displayName = "${cleanName}_phosy_${sizeLetter(maxSide, false)}.jpg"
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
                put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
                // Même dossier que l'original, sinon [REDUCED_FOLDER].
                put(MediaStore.MediaColumns.RELATIVE_PATH, targetFolder(item.folder, REDUCED_FOLDER))
                put(MediaStore.MediaColumns.DATE_TAKEN, item.dateTaken)
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
            val collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
            val newUri = resolver.insert(collection, values)
                ?: throw IOException(AppLocale.str(context, R.string.trash_err_create_reduced))

            try {
                resolver.openOutputStream(newUri)!!.use { out ->
                    temp.inputStream().use { it.copyTo(out) }
                }
                // Date du fichier d'abord, puis fin de l'attente, puis la date de prise est
                // réécrite dans MediaStore.
                touchFile(context, newUri, item.dateTaken)
                val done = ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }
                resolver.update(newUri, done, null, null)
                keepDate(context, newUri, item.dateTaken)
            } catch (e: Exception) {
                resolver.delete(newUri, null, null)
                throw e
            }

            return ReducedResult(newUri, metaOk)
        } finally {
            temp.delete()
        }
    }

    /**
     * Crée un réduit d'un fichier local quelconque (par exemple reçu du NAS, hors MediaStore) :
     * décodage, recompression JPEG, recopie des EXIF, date de prise tirée de l'EXIF (maintenant
     * à défaut), enregistré dans [folder].
     */
    fun createReducedFromFile(
        context: Context,
        file: File,
        nasName: String,
        maxSide: Int,
        quality: Int,
        folder: String = REDUCED_FOLDER
    ): ReducedResult {
        val resolver = context.contentResolver
        val bitmap = ImageDecoder.decodeBitmap(ImageDecoder.createSource(file)) { decoder, info, _ ->
            val longest = max(info.size.width, info.size.height)
            if (longest > maxSide) {
                val scale = maxSide.toFloat() / longest
                decoder.setTargetSize(
                    (info.size.width * scale).toInt().coerceAtLeast(1),
                    (info.size.height * scale).toInt().coerceAtLeast(1)
                )
            }
            decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
        }
        val temp = File(context.cacheDir, "reduit_${System.nanoTime()}.jpg")
        try {
            temp.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, quality, it) }
            bitmap.recycle()

            // Recopie des metadonnees (best effort). Avec l'orientation reinitialisee puisque
            // l'image temporaire est deja correctement orientee.
            var metaOk = true
            var takenMs = System.currentTimeMillis()
            try {
                FileInputStream(file).use { fin ->
                    val sourceExif = ExifInterface(fin)
                    val targetExif = ExifInterface(temp.absolutePath)
                    for (tag in EXIF_TAGS) {
                        sourceExif.getAttribute(tag)?.let { targetExif.setAttribute(tag, it) }
                    }
                    targetExif.setAttribute(ExifInterface.TAG_ORIENTATION, "1")
                    targetExif.saveAttributes()
                    sourceExif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL)?.let { raw ->
                        takenMs = try {
                            SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US)
                                .parse(raw)?.time ?: takenMs
                        } catch (_: Exception) { takenMs }
                    }
                }
            } catch (_: Exception) { metaOk = false }

            val displayName = "${nasName.substringBeforeLast('.')}_phosy_${sizeLetter(maxSide, false)}.jpg"
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
                put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
                put(MediaStore.MediaColumns.RELATIVE_PATH, targetFolder(folder, REDUCED_FOLDER))
                put(MediaStore.MediaColumns.DATE_TAKEN, takenMs)
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
            val collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
            val newUri = resolver.insert(collection, values)
                ?: throw IOException(AppLocale.str(context, R.string.trash_err_create_reduced))
            try {
                resolver.openOutputStream(newUri)!!.use { out ->
                    temp.inputStream().use { it.copyTo(out) }
                }
                // Même ordre que [createReduced] : date du fichier, fin de l'attente, puis date
                // de prise réécrite dans MediaStore.
                touchFile(context, newUri, takenMs)
                val done = ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }
                resolver.update(newUri, done, null, null)
                keepDate(context, newUri, takenMs)
            } catch (e: Exception) {
                resolver.delete(newUri, null, null)
                throw e
            }
            return ReducedResult(newUri, metaOk)
        } finally {
            temp.delete()
        }
    }

    /**
     * Importe tel quel un fichier déjà réduit (copie octet par octet, sans recompression) sous
     * le nom [name] dans [folder], avec la date de prise tirée de son EXIF (maintenant à défaut).
     * Même ordre que createReducedFromFile : date du fichier, puis date de prise réécrite.
     */
    fun importReducedFile(
        context: Context,
        file: File,
        name: String,
        folder: String
    ): ReducedResult {
        var takenMs = System.currentTimeMillis()
        try {
            val raw = ExifInterface(file.absolutePath).getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL)
            if (raw != null) takenMs = SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US)
                .parse(raw)?.time ?: takenMs
        } catch (_: Exception) {}
        val resolver = context.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
            put(MediaStore.MediaColumns.RELATIVE_PATH, targetFolder(folder, REDUCED_FOLDER))
            put(MediaStore.MediaColumns.DATE_TAKEN, takenMs)
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        val collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        val newUri = resolver.insert(collection, values)
            ?: throw IOException(AppLocale.str(context, R.string.trash_err_create_reduced))
        try {
            resolver.openOutputStream(newUri)!!.use { out -> file.inputStream().use { it.copyTo(out) } }
            touchFile(context, newUri, takenMs)
            val done = ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }
            resolver.update(newUri, done, null, null)
            keepDate(context, newUri, takenMs)
        } catch (e: Exception) {
            resolver.delete(newUri, null, null)
            throw e
        }
        return ReducedResult(newUri, true)
    }

    /** Raccourci pour crée un réduit selon [item]. Photo ou vidéo. */
    suspend fun createReducedAny(context: Context, item: MediaItem): ReducedResult {
        val s = AppSettings(context)
        return if (item.isVideo) createReducedVideo(context, item, s.reducedVideoSide)
        else withContext(Dispatchers.IO) {
            createReduced(context, item, FolderPolicy.sizeFor(context, item.folder) ?: s.reducedMaxSide, s.reducedQuality)
        }
    }

    // VIDÉO
    /**
     * Réduit une vidéo [item] : côté court ramené à [shortSide] par un réencodage media3.
     * Le fichier temporaire est TOUJOURS supprimé (même en cas d'erreur).
     */
    suspend fun createReducedVideo(context: Context, item: MediaItem, shortSide: Int): ReducedResult {
        val temp = File(context.cacheDir, "reduit_${item.id}" + ".mp4")
        try {
            transcode(context, item.baseUri, temp, shortSide)  // Transcodage vers le fichier temporaire
            return withContext(Dispatchers.IO) {              // Enregistrement dans le thread entrée/sortie
                storeReducedVideo(context, temp, item.name, item.dateTaken,
                    targetFolder(item.folder, REDUCED_VIDEO_FOLDER), shortSide)
            }
        } finally {
            temp.delete()
        }
    }

    /**
     * Réduit une vidéo locale quelconque (par exemple reçue du NAS, hors MediaStore) et
     * l'enregistre dans [folder] avec la date de création lue dans la source.
     */
    suspend fun createReducedVideoFromFile(
        context: Context, file: File, nasName: String, shortSide: Int,
        folder: String = REDUCED_VIDEO_FOLDER
    ): ReducedResult {
        val temp = File(context.cacheDir, "reduit_${System.nanoTime()}" + ".mp4")
        try {
            val creationMs = withContext(Dispatchers.IO) { creationTimeOf(file) }
            transcode(context, Uri.fromFile(file), temp, shortSide)  // Fichier direct, sans recopie
            return withContext(Dispatchers.IO) {
                storeReducedVideo(context, temp, nasName, creationMs, folder, shortSide)
            }
        } finally {
            temp.delete()
        }
    }

    /** Date de création lue dans les métadonnées de la vidéo, maintenant à défaut. */
    internal fun creationTimeOf(file: File): Long = try {
        val r = MediaMetadataRetriever()
        try {
            r.setDataSource(file.absolutePath)
            r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE)?.let { d ->
                val f = SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
                f.parse(d.substringBefore('.').removeSuffix("Z"))?.time ?: System.currentTimeMillis()
            } ?: System.currentTimeMillis()
        } finally { r.release() }
    } catch (_: Exception) { System.currentTimeMillis() }

    /**
     * Enregistre la vidéo réduite [temp] dans MediaStore sous [folder], avec la date [taken]
     * écrite dans les boîtes MP4 puis dans MediaStore.
     */
    internal fun storeReducedVideo(
        context: Context, temp: File, originalName: String, taken: Long,
        folder: String, shortSide: Int
    ): ReducedResult {
        val resolver = context.contentResolver
        patchMp4Dates(temp, taken)   // Date de prise écrite dans les boîtes MP4 avant l'insertion MediaStore
        val display = "${originalName.substringBeforeLast('.')}_phosy_${sizeLetter(shortSide, true)}" + ".mp4"
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, display)
            put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4")
            put(MediaStore.MediaColumns.RELATIVE_PATH, folder)
            put(MediaStore.MediaColumns.DATE_TAKEN, taken)
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        val collection = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        val newUri = resolver.insert(collection, values)
            ?: throw IOException(AppLocale.str(context, R.string.trash_err_create_video))
        try {
            resolver.openOutputStream(newUri)!!.use { out -> temp.inputStream().use { it.copyTo(out) } }
            touchFile(context, newUri, taken)
            val done = ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }
            resolver.update(newUri, done, null, null)
            keepDate(context, newUri, taken)
        } catch (e: Exception) { resolver.delete(newUri, null, null); throw e }
        return ReducedResult(newUri, true)
    }

    // Écart en secondes entre l'époque MP4 (1904) et l'époque Unix (1970).
    private const val MP4_EPOCH_DELTA = 2082844800L
    // Boîtes conteneurs parcourues récursivement.
    private val MP4_CONTAINERS = setOf("moov", "trak", "mdia")
    // Boîtes dont les dates sont réécrites.
    private val MP4_DATE_BOXES = setOf("mvhd", "tkhd", "mdhd")

    /**
     * Liste les emplacements (position, dates sur 64 bits ?) des dates de création et de
     * modification dans les boîtes de date du fichier MP4.
     */
    private fun mp4DateSlots(ch: FileChannel): List<Pair<Long, Boolean>> {
        val slots = ArrayList<Pair<Long, Boolean>>()
        mp4DateSlotsWalk(ch, slots, 0L, ch.size(), 0)
        return slots
    }

    private fun mp4DateSlotsWalk(ch: FileChannel, slots: ArrayList<Pair<Long, Boolean>>, start: Long, end: Long, depth: Int) {
        val buf = ByteBuffer.allocate(16)
        var pos = start
        while (pos + 8 <= end && depth < 6) {
            buf.clear(); buf.limit(16)
            val n = ch.read(buf, pos)
            if (n < 8) break
            buf.flip()
            var size = buf.getInt(0).toLong() and 0xFFFFFFFFL
            val type = String(byteArrayOf(buf.get(4), buf.get(5), buf.get(6), buf.get(7)), Charsets.ISO_8859_1)
            var header = 8L
            if (size == 1L) { if (n < 16) break; size = buf.getLong(8); header = 16L }
            else if (size == 0L) size = end - pos
            if (size < header) break
            val boxEnd = (pos + size).coerceAtMost(end)
            if (type in MP4_CONTAINERS) {
                mp4DateSlotsWalk(ch, slots, pos + header, boxEnd, depth + 1)
            } else if (type in MP4_DATE_BOXES) {
                val vbuf = ByteBuffer.allocate(1)
                ch.read(vbuf, pos + header)
                val is64 = vbuf.get(0).toInt() == 1          // Version 1 : dates sur 64 bits
                slots.add(Pair(pos + header + 4, is64))      // Dates après 1 octet de version et 3 octets d'indicateurs
            }
            pos = boxEnd
        }
    }

    /** Écrit [takenMs] dans les dates de création et de modification de chaque emplacement. */
    private fun writeMp4Dates(ch: FileChannel, slots: List<Pair<Long, Boolean>>, takenMs: Long) {
        val s = takenMs / 1000 + MP4_EPOCH_DELTA
        for ((dpos, is64) in slots) {
            val b = ByteBuffer.allocate(if (is64) 16 else 8)
            if (is64) { b.putLong(s); b.putLong(s) } else { b.putInt(s.toInt()); b.putInt(s.toInt()) }
            b.flip(); ch.write(b, dpos)
        }
    }

    /**
     * Écrit [takenMs] dans les boîtes de date du fichier MP4. Retourne vrai si au moins un
     * emplacement de date a été trouvé.
     */
    fun patchMp4Dates(file: File, takenMs: Long): Boolean {
        if (takenMs <= 0) return false
        return try {
            RandomAccessFile(file, "rw").use { raf ->
                val slots = mp4DateSlots(raf.channel)
                writeMp4Dates(raf.channel, slots, takenMs)
                slots.isNotEmpty()
            }
        } catch (_: Exception) { false }
    }

    /** Débit vidéo selon le côté court. */
    internal fun bitrateFor(shortSide: Int): Int = when {
        shortSide <= 480 -> 1_200_000
        shortSide <= 720 -> 2_500_000
        else -> 5_000_000
    }

    /**
     * Réencode [input] vers [output] en H.264/AAC, côté court ramené à [shortSide] s'il le
     * dépasse, débit [bitrateFor]. Lève une exception en cas d'échec.
     */
    private suspend fun transcode(context: Context, input: Uri, output: File, shortSide: Int) {
        var w = 0
        var h = 0
        withContext(Dispatchers.IO) {
            val r = MediaMetadataRetriever()
            try {
                r.setDataSource(context, input)
                w = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toIntOrNull() ?: 0
                h = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toIntOrNull() ?: 0
            } finally { r.release() }
        }
        val s = min(w, h)
        val effects = ArrayList<Effect>()
        if (s > shortSide) {
            // Côté court ramené à [shortSide], proportions conservées, dimensions paires.
            val scale = shortSide.toFloat() / s
            val ow = (w * scale).toInt().coerceAtLeast(2) / 2 * 2
            val oh = (h * scale).toInt().coerceAtLeast(2) / 2 * 2
            effects += Presentation.createForWidthAndHeight(ow, oh, Presentation.LAYOUT_SCALE_TO_FIT)
        }
        // Taille inconnue ou supérieure à la cible : débit calculé sur [shortSide].
        val targetShort = if (s in 1..shortSide) s else shortSide
        if (output.exists()) output.delete()

        // Transformer est créé et lancé depuis le thread principal.
        // L'appelant supprime [output] en cas d'échec.
        withContext(Dispatchers.Main) {
            val transformer = Transformer.Builder(context)
                .setVideoMimeType(MimeTypes.VIDEO_H264)
                .setAudioMimeType(MimeTypes.AUDIO_AAC)
                .setEncoderFactory(
                    DefaultEncoderFactory.Builder(context)
                        .setRequestedVideoEncoderSettings(
                            VideoEncoderSettings.Builder().setBitrate(bitrateFor(targetShort)).build()
                        )
                        .build()
                )
                .build()
            suspendCancellableCoroutine<Unit> { cont ->
                transformer.addListener(object : Transformer.Listener {
                    override fun onCompleted(comp: Composition, result: ExportResult) {
                        if (cont.isActive) cont.resume(Unit)
                    }
                    override fun onError(comp: Composition, result: ExportResult, e: ExportException) {
                        if (cont.isActive) cont.resumeWithException(e)
                    }
                })
                cont.invokeOnCancellation { runCatching { transformer.cancel() } }
                val edited = EditedMediaItem.Builder(androidx.media3.common.MediaItem.fromUri(input))
                    .setEffects(Effects(emptyList(), effects))
                    .build()
                transformer.start(edited, output.absolutePath)
            }
        }
        if (!output.exists() || output.length() == 0L) {
            throw IOException(AppLocale.str(context, R.string.trash_err_video_empty))
        }
    }

    /** Recopie les métadonnees EXIF de [originalUri] vers le fichier temporaire. Best effort. */
    private fun copyExif(resolver: ContentResolver, originalUri: Uri, target: File): Boolean {
        return try {
            resolver.openInputStream(originalUri)?.use { input ->
                val src = ExifInterface(input)
                val dst = ExifInterface(target.absolutePath)
                for (tag in EXIF_TAGS) {
                    src.getAttribute(tag)?.let { dst.setAttribute(tag, it) }
                }
                dst.setAttribute(ExifInterface.TAG_ORIENTATION, "1")
                dst.saveAttributes()
            }
            true
        } catch (e: Exception) {
            false
        }
    }

    // DOUBLONS
    /**
     * Réduits en double (même dossier, même type, même nom de base et même extension) à
     * supprimer ; un seul média est gardé par groupe.
     */
    fun findDuplicateReduced(context: Context): List<MediaItem> {
        val dup = Regex(" \\(\\d+\\)$")
        // Dossiers suivis hors racines gérées ; les racines gérées sont passées à part.
        val params = AppSettings(context)
        val loadedFolders = params.folders.filterNot { isManagedFolder(it) }
        // Seuls les réduits (dossier réduit ou nom à suffixe) sont candidats.
        val items = SyncEngine.listMedia(context, loadedFolders.toSet(), MANAGED_ROOTS)
            .filter { isReducedItem(it) }
        // Réduits connus de la base : gardés en priorité.
        val registered = SentDb(context).reducedIndex().keys
        return items.groupBy {
                val base = it.name.substringBeforeLast('.').replace(dup, "")
                "${it.folder.trim()}|${it.isVideo}|$base|${it.name.substringAfterLast('.', "").lowercase()}"
            }
            .filter { it.value.size >= 2 }
            .flatMap { (_, group) ->
                val keep = group.firstOrNull { (it.isVideo to it.id) in registered }
                    ?: group.firstOrNull { !dup.containsMatchIn(it.name.substringBeforeLast('.')) }  // sinon le premier au nom sans suffixe de doublon
                    ?: group.minBy { it.id }   // sinon celui au plus petit id
                group.filter { it !== keep }
            }
    }

    /**
     * Supprime [uris] via MediaStore et retire leurs lignes de SentDb. Retourne les URI dont
     * la suppression a échoué.
     */
    fun discard(context: Context, uris: List<Uri>): List<Uri> {
        val db = SentDb(context)
        val failed = ArrayList<Uri>()
        for (uri in uris) {
            try {
                context.contentResolver.delete(uri, null, null)
                db.deleteReduced(uri.toString())
            } catch (_: Exception) { failed.add(uri) }
        }
        return failed
    }
}
