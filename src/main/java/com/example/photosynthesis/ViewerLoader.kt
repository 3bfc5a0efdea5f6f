package com.example.photosynthesis

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.util.Size
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * Chargement plein écran : bitmap du téléphone, décodage d'un fichier local,
 * récupération d'un original depuis le NAS dans le cache "viewer", et purge de ce cache.
 */
object ViewerLoader {

    /** Plus grand côté autorisé au décodage : 2560px. */
    private const val MAX_SIDE = 2560

    /** Limite la taille de décodage à [MAX_SIDE] (jamais d'agrandissement) et force
     * l'allocateur logiciel. */
    fun limit(info: ImageDecoder.ImageInfo, decoder: ImageDecoder) {
        val w = info.size.width
        val h = info.size.height
        val largest = max(w, h)
        if (largest > MAX_SIDE) {
            val ratio = MAX_SIDE.toFloat() / largest
            // 4000×3000 gives ratio 0.64 and a target of 2560×1920. The floor of 1 keeps a very
            // thin image, such as 10000×1, from getting a zero side.
            decoder.setTargetSize((w * ratio).toInt().coerceAtLeast(1), (h * ratio).toInt().coerceAtLeast(1))
        }
        // A software bitmap lives in ordinary memory rather than as a hardware bitmap.
        decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE)
    }

    /** Bitmap du téléphone : miniature 1280 pour une vidéo, image bornée à [MAX_SIDE]
     * sinon. Renvoie null en cas d'échec. */
    suspend fun phone(context: Context, item: MediaItem): Bitmap? = withContext(Dispatchers.IO) {
        try {
            if (item.isVideo) {
                context.contentResolver.loadThumbnail(item.baseUri, Size(1280, 1280), null)
            } else {
                val source = ImageDecoder.createSource(context.contentResolver, item.baseUri)
                ImageDecoder.decodeBitmap(source) { decoder, info, _ -> limit(info, decoder) }
            }
        } catch (c: CancellationException) {
            throw c
        } catch (_: Throwable) {
            null
        }
    }

    /** Décode un FICHIER local en bitmap borné à [MAX_SIDE]. Renvoie null en cas d'échec. */
    suspend fun decodeFile(file: File): Bitmap? = withContext(Dispatchers.IO) {
        try {
            val source = ImageDecoder.createSource(file)
            ImageDecoder.decodeBitmap(source) { decoder, info, _ -> limit(info, decoder) }
        } catch (c: CancellationException) {
            throw c
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Récupère l'original depuis le NAS dans le cache, seulement s'il n'y est pas déjà
     * (fichier non vide). Renvoie null en cas d'échec.
     *
     * Le téléchargement se fait vers un fichier ".part", RENOMMÉ seulement une fois complet.
     */
    suspend fun fetch(context: Context, leaf: String, name: String): File? = withContext(Dispatchers.IO) {
        try {
            val dir = File(context.cacheDir, "viewer").apply { mkdirs() }
            // Slashes become underscores so the name stays a single file in the viewer directory,
            // e.g. "a/b" and "x.jpg" give "a_b__x.jpg".
            val target = File(dir, "${leaf.replace('/', '_')}__$name")
            // A non-empty cached file is returned without any network call. An empty one is
            // downloaded again.
            if (target.exists() && target.length() > 0) return@withContext target

            val settings = AppSettings(context)
            val client = Http.client.newBuilder()
                .readTimeout(5, TimeUnit.MINUTES)
                .build()
            val request = Request.Builder()
                .url(TrashEngine.url(settings, leaf, name))
                .header("Authorization", TrashEngine.auth(settings))
                .header("Accept-Encoding", "identity")
                .get().build()
            val part = File(dir, "${target.name}.part")
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@withContext null
                val body = response.body ?: return@withContext null
                body.byteStream().use { input -> FileOutputStream(part).use { out -> input.copyTo(out) } }
                // Renaming only after a full copy means target never holds a partial file. A
                // leftover .part is truncated by the next attempt.
                if (!part.renameTo(target)) return@withContext null
            }
            target
        } catch (c: CancellationException) {
            throw c
        } catch (_: Exception) {
            null
        }
    }

    /** N'efface du cache "viewer" que les fichiers plus vieux qu'une heure. */
    fun purgeOld(context: Context) {
        try {
            // One hour is 3,600,000 ms. Files modified earlier than this are deleted.
            val cutoff = System.currentTimeMillis() - 60 * 60 * 1000L
            File(context.cacheDir, "viewer").listFiles()?.forEach { file ->
                if (file.lastModified() < cutoff) file.delete()
            }
        } catch (_: Exception) {
        }
    }
}
