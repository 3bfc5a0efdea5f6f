package com.example.photosynthesis

import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import java.util.concurrent.CancellationException

/**
 * Les favoris Galerie (médias marqués ♥, drapeau MediaStore IS_FAVORITE), partagés entre
 * appareils sous forme de chemins logiques.
 */
object Favorites {

    // id + type identifient de façon unique un média (les ids images/vidéo se recouvrent).
    fun keyOf(isVideo: Boolean, id: Long): String = (if (isVideo) "v" else "i") + id
    fun keyOf(item: MediaItem): String = keyOf(item.isVideo, item.id)

    private val images get() = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
    private val videos get() = MediaStore.Video.Media.EXTERNAL_CONTENT_URI

    /**
     * The IS_FAVORITE column is only written from Android R onward.
     */
    private fun available(context: Context): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && SyncEngine.hasMediaPermission(context)

    /** Clés des médias actuellement marqués ♥ dans la Galerie. */
    private fun readCurrent(context: Context): MutableSet<String> {
        val out = HashSet<String>()
        val resolver: ContentResolver = context.contentResolver
        listOf(images to false, videos to true).forEach { (uri, isVideo) ->
            val cursor = resolver.query(uri, arrayOf(MediaStore.MediaColumns._ID),
                "is_favorite = 1", null, null)
            cursor?.use { while (it.moveToNext()) out.add(keyOf(isVideo, it.getLong(0))) }
        }
        return out
    }

    /** Le média identifié par [key] existe-t-il encore côté MediaStore ? */
    private fun exists(context: Context, key: String): Boolean {
        // A key is one type letter followed by the id, so "v42" means video 42. A key whose tail
        // is not a number counts as absent.
        val id = key.drop(1).toLongOrNull() ?: return false
        val base = if (key.startsWith("v")) videos else images
        val cursor = context.contentResolver.query(
            ContentUris.withAppendedId(base, id), arrayOf(MediaStore.MediaColumns._ID), null, null, null)
        return cursor?.use { it.count > 0 } ?: false
    }

    /** Index clé → chemin logique `dossierNas/nom`, toutes sources confondues (fichier envoyé
     *  ou fichier réduit). */
    private fun pathByKey(db: SentDb): Map<String, String> {
        val map = HashMap<String, String>()
        // Fichiers ENVOYÉS : leur chemin est le dossier NAS + le nom du fichier.
        val leaves = db.allNasLeaves()
        db.allSentRows().forEach { row ->
            val leaf = leaves[row.id] ?: return@forEach
            // Sent rows carry only a name and an id, so the media type is inferred from the file
            // name.
            map[keyOf(TrashEngine.isVideoName(row.name), row.id)] = "$leaf/${row.name}"
        }
        // Fichiers RÉDUITS : clé → chemin mémorisé dans l'index.
        db.reducedIndex().forEach { (src, home) ->
            map[keyOf(src.first, src.second)] = "${home.second}/${home.third}"
        }
        return map
    }

    /**
     * Any failure yields an empty map, in which case no item gets a path.
     */
    fun pathMap(context: Context, items: List<MediaItem>): Map<String, String> = try {
        val db = SentDb(context)
        val leaves = db.allNasLeaves()
        val reduced = db.reducedIndex()
        val out = HashMap<String, String>()
        items.forEach { item ->
            if (ReduceEngine.isReducedItem(item)) {
                reduced[item.isVideo to item.id]?.let { out[keyOf(item)] = "${it.second}/${it.third}" }
            } else {
                leaves[item.id]?.let { out[keyOf(item)] = "$it/${item.name}" }
            }
        }
        out
    } catch (e: Exception) { emptyMap() }

    /** Marque ♥ un média (drapeau MediaStore). Faux si refusé/impossible. */
    private fun setFavorite(context: Context, uri: Uri): Boolean = try {
        val values = ContentValues().apply { put(MediaStore.MediaColumns.IS_FAVORITE, 1) }
        context.contentResolver.update(uri, values, null, null) > 0
    } catch (e: Exception) { false }

    /**
     * Synchronise les favoris :
     *  1. mémorise les favoris déjà marqués et leur chemin logique ;
     *  2. marque aussi ♥ la version réduite d'un fichier dont le chemin est mémorisé comme favori ;
     *  3. oublie les favoris mémorisés qui ne sont plus ♥ mais dont le média existe encore.
     * Renvoie l'ensemble à jour.
     */
    fun sync(context: Context): Set<String> {
        if (!available(context)) return emptySet()
        return try {
            val db = SentDb(context)
            val current = readCurrent(context)
            val pathOf = pathByKey(db)
            // 1. mémorise les favoris DÉJÀ marqués (lecture seule).
            val memoryBefore = db.favRows()
            // Only keys not yet remembered are added. Existing rows and their paths are left
            // untouched.
            db.favRemember(current - memoryBefore.keys)
            // ...et leur chemin logique, seulement s'il a changé.
            for (k in current) pathOf[k]?.let { p ->
                if (memoryBefore[k] != p) db.favSetPath(k, p)
            }
            // 2. applique l'union AVANT de détecter les disparus.
            val memory = db.favRows()
            val reducedIdx = db.reducedIndex()
            val memPaths = memory.values.filterNotNull().toSet()
            for ((k, h) in reducedIdx) {
                val rk = keyOf(k.first, k.second)
                // A reduced copy that is already remembered is skipped, so an un-♥ made by the
                // user on it is never undone here.
                if (rk in memory) continue
                val p = "${h.second}/${h.third}"
                // The reduced copy is marked only if its logical path matches a remembered
                // favorite and the update succeeds. Adding it to current keeps step 3 from
                // treating it as gone.
                if (p in memPaths && setFavorite(context, Uri.parse(h.first))) {
                    current.add(rk)
                    db.favRemember(listOf(rk))
                    db.favSetPath(rk, p)
                }
            }
            val memory2 = db.favRows()
            val reducedKeys = reducedIdx.keys.map { keyOf(it.first, it.second) }.toSet()

            // 3. ce qui avait été mémorisé mais n'est plus ♥ et qui EXISTE encore : c'est un
            // retrait, jamais un média simplement absent.
            val gone = (memory2.keys - current).filter { exists(context, it) }
            gone.forEach { k ->
                val p = memory2[k]
                db.favForget(listOf(k))
                // For a reduced copy, the logical path is dropped as well, so step 2 no longer
                // finds it among the remembered paths and does not mark it again.
                if (k in reducedKeys && p != null) db.favForgetPath(p)
            }

            // The result is the ♥ keys plus the remembered keys that are no longer ♥ but whose
            // media could not be found. For example, memory {i1, i2, v3}, current {i1} and i2
            // still existing gives {i1, v3}.
            current + ((memory2.keys - current) - gone.toSet())
        } catch (e: Exception) { emptySet() }
    }

    /** Nom du fichier posé dans _rules pour cet appareil. Nom d'appareil vide → principal. */
    private fun ownFileName(context: Context): String {
        val n = AppSettings(context).deviceName
        // An empty device name gives "Favoris_principal.txt".
        return "Favoris_${n.ifEmpty { "principal" }}.txt"
    }

    private fun prefs(context: Context) = context.getSharedPreferences("photosynthesis_settings", Context.MODE_PRIVATE)

    /**
     * PUBLIE nos favoris (chemins logiques) dans _rules pour les autres appareils. Le contenu
     * n'est posté que s'il CHANGE, et pas au premier passage s'il n'y a rien.
     */
    suspend fun publish(context: Context) {
        if (!available(context)) return
        sync(context)
        // Sorting makes the text independent of database order, so the comparison with the last
        // published text is stable.
        val text = SentDb(context).favPaths().sorted().joinToString("\n")
        val p = prefs(context)
        val last = p.getString("favPublished", null)
        if (last == text) return                       // rien de neuf
        if (last == null && text.isEmpty()) return     // 1er passage sans rien : silence
        val name = ownFileName(context)
        val failure = TrashEngine.putText(context, "_rules", name, text)
        if (failure == null) {
            p.edit().putString("favPublished", text).apply()   // en cas d'échec, réessayé au tour suivant
            val n = text.lines().count { it.isNotBlank() }
            RunLog.tag(context, "favoris", AppLocale.str(context, R.string.gal_f_published, n))
        }
    }

    /**
     * Les favoris posés par les AUTRES : fichiers `Favoris_*.txt` hors notre nom.
     * Le cache n'est remplacé que si TOUS les fichiers ont été lus.
     */
    suspend fun remote(context: Context, refresh: Boolean): Set<String> {
        val p = prefs(context)
        // Cancellation is rethrown so the coroutine can stop. Any other failure falls back to the
        // cached set.
        if (refresh) try {
            val mine = ownFileName(context)
            val names = TrashEngine.listFiles(context, "_rules")
                .filter { it.startsWith("Favoris_") && it.endsWith(".txt") && it != mine }
            // With no other devices' files listed, the cache stays as it was.
            if (names.isNotEmpty()) {
                val all = LinkedHashSet<String>()
                var complete = true
                for (n in names) {
                    val t = TrashEngine.getText(context, "_rules", n)
                    // One unreadable file stops the loop. The previous cache is then kept rather
                    // than replaced by a partial set.
                    if (t == null) { complete = false; break }
                    t.lineSequence().map { it.trim() }.filter { it.isNotEmpty() }.forEach { all.add(it) }
                }
                if (complete) p.edit().putString("favRemote", all.joinToString("\n")).apply()
            }
        } catch (ce: CancellationException) { throw ce } catch (e: Exception) {}
        return (p.getString("favRemote", "") ?: "").lineSequence()
            .filter { it.isNotEmpty() }.toSet()
    }

    /** Favoris À APPLIQUER chez nous : nous + les autres, sous forme de chemins logiques. */
    suspend fun allPaths(context: Context, refresh: Boolean): Set<String> =
        (try { SentDb(context).favPaths() } catch (e: Exception) { emptySet() }) +
            remote(context, refresh)

    /**
     * Les médias locaux marqués ♥ chez les autres mais pas chez nous : à marquer
     * aussi dans notre Galerie.
     */
    suspend fun applicableFromOthers(context: Context): List<MediaItem> {
        if (!available(context)) return emptyList()
        val remoteFav = remote(context, refresh = true)
        if (remoteFav.isEmpty()) return emptyList()
        val current = readCurrent(context)
        // Dossiers ordinaires (hors dossiers gérés) + racines gérées des fichiers réduits.
        val normalFolders = AppSettings(context).folders
            .filter { !ReduceEngine.isManagedFolder(it) }.toSet()
        val candidates = SyncEngine.listMedia(context, normalFolders) +
            SyncEngine.listMedia(context, emptySet(), ReduceEngine.MANAGED_ROOTS)
        val paths = pathMap(context, candidates)
        return candidates.filter { item ->
            val key = keyOf(item)
            // An item qualifies when it is not already ♥ here and its logical path appears in the
            // remote set. Items without a known path never qualify.
            key !in current && paths[key]?.let { it in remoteFav } == true
        }
    }

    /**
     * Pourquoi les favoris ne vont pas ? Un pavé lisible à montrer à l'utilisateur.
     * Relit tout tout de suite.
     */
    fun diagnostic(context: Context): String {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
            return AppLocale.str(context, R.string.gal_f_android10)
        if (!SyncEngine.hasMediaPermission(context))
            return AppLocale.str(context, R.string.gal_f_need_permission)
        return try {
            val resolver = context.contentResolver
            fun count(uri: Uri, fav: Boolean): Int {
                val c = resolver.query(uri, arrayOf(MediaStore.MediaColumns._ID),
                    if (fav) "is_favorite = 1" else null, null, null)
                return c?.use { it.count } ?: 0
            }
            val shown = sync(context)
            val paths = SentDb(context).favPaths().size
            val remoteCount = prefs(context).getString("favRemote", "")!!.lineSequence().count { it.isNotEmpty() }
            val text = AppLocale.str(context, R.string.gal_f_diag,
                count(images, true), count(images, false),
                count(videos, true), count(videos, false),
                shown.size, paths, remoteCount)
            RunLog.tag(context, "favoris", text.replace("\n", " · "))
            text
        } catch (e: Exception) {
            AppLocale.str(context, R.string.gal_f_read_error,
                e.message ?: e.javaClass.simpleName)
        }
    }
}
