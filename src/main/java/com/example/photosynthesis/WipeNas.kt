package com.example.photosynthesis

import android.content.Context
import java.io.IOException
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * Efface du NAS les données de l'utilisateur, à la demande :
 *
 * - [allUser] = false →  uniquement les données de cet appareil
 *   (dossier de l'appareil, puis _thumbnails, _reduced, _logs et _Trash
 *   de l'appareil + le fichier de règles de l'appareil) — le dossier de
 *   l'appareil est mis de côté dans _wiped ou supprimé définitivement,
 *   selon [permanent].
 * - [allUser] = true  →  TOUT l'espace utilisateur : chaque dossier
 *   visible (_thumbnails, _reduced, _logs supprimés, les autres mis de
 *   côté ou supprimés selon [permanent]) + la corbeille _Trash + le
 *   fichier de règles, puis le dossier utilisateur lui-même s'il ne reste
 *   rien de visible et qu'aucune erreur n'a eu lieu (sinon il reste, et le
 *   journal le dit).
 *
 * En plus, si [shares] est demandé : les dossiers Shared/<utilisateur>_vers_*
 *   (pour un seul appareil, uniquement leur sous-dossier de l'appareil).
 *
 * Un chemin déjà absent est noté "absent" et ignoré.
 */
internal suspend fun wipeNas(
    context: Context,
    allUser: Boolean,
    permanent: Boolean,
    shares: Boolean,
    onStep: (Int, Int, String) -> Unit
): TrashEngine.WipeResult = withContext(Dispatchers.IO) {
    val settings = AppSettings(context)
    val auth = TrashEngine.auth(settings)
    val userDir = TrashEngine.userDir(settings)
    val device = settings.deviceName.trim()
    val errors = mutableListOf<String>()
    val absent = mutableListOf<String>()
    val modeWord = if (permanent) "définitif" else "mis de côté"
    // Every per-device path ends with the device name, so without one nothing is touched and zero
    // operations are reported.
    if (!allUser && device.isEmpty())
        return@withContext TrashEngine.WipeResult(listOf("device name empty"), 0, emptyList())

    // Computed once so every folder parked in this run shares one park folder name.
    val stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"))
    val done = Ref.IntRef()
    val total = Ref.IntRef().apply { element = 1 }  // provisoire, tant que les listings n'ont pas eu lieu
    val current = Ref.IntRef()
    val deviceTag = if (allUser) "all" else device
    val parkFolder = Ref.ObjectRef<List<String>?>()
    try {
        jlog(context, "début (${if (allUser) "tout l'espace" else "appareil $device"}, $modeWord${if (shares) ", partages" else ""})")
        // _wiped is left out so that a fallback park folder inside the user folder is never itself
        // parked or deleted.
        val deviceDirs = if (!allUser) emptyList<Pair<String, Boolean>>() else
            (TrashEngine.listDir("${TrashEngine.urlOfSegs(settings, listOf(userDir))}/", auth)
                ?: emptyList<Pair<String, Boolean>>().also { errors.add("$userDir : listing"); jlog(context, "ERREUR listing : $userDir") })
                .filter { it.second && !it.first.startsWith("@") && !it.first.startsWith("#")
                          && !it.first.startsWith(".") && it.first != "_wiped" }
        val versDirs = if (!shares) emptyList<Pair<String, Boolean>>() else TrashEngine.listDir("${TrashEngine.urlOfSegs(settings, listOf("Shared"))}/", auth).orEmpty()
            .filter { it.second && it.first.startsWith("${userDir}_vers_") }
        // One step per listed visible folder, plus the trash and the user-folder check when wiping
        // everything (otherwise five fixed steps), then one for the rules file, then one per
        // shared folder. For example, 3 visible folders and 2 shared folders give 3 + 2 + 1 + 2 =
        // 8.
        total.element = (if (allUser) deviceDirs.size + 2 else 5) + 1 + versDirs.size

        if (!allUser) {
            // dossier de l'appareil : mis de côté ou supprimé selon [permanent]
            deleteOrPark(permanent, absent, settings, auth, errors, done, current, onStep, total, context,
                parkFolder, stamp, userDir, deviceTag, listOf(userDir, device))
            // _thumbnails / _reduced / _logs / _Trash : on n'y vise que le
            // sous-dossier de l'appareil, jamais le dossier entier
            deleteSegs(absent, settings, auth, errors, done, current, onStep, total, context,
                listOf(userDir, "_thumbnails", device))
            deleteSegs(absent, settings, auth, errors, done, current, onStep, total, context,
                listOf(userDir, "_reduced", device))
            deleteSegs(absent, settings, auth, errors, done, current, onStep, total, context,
                listOf(userDir, "_logs", device))
            deleteSegs(absent, settings, auth, errors, done, current, onStep, total, context,
                listOf("_Trash", userDir, device))
        } else {
            // tout l'espace utilisateur, dossier par dossier
            for ((name, _) in deviceDirs) {
                // Lets cancellation take effect between folders rather than only at the end.
                currentCoroutineContext().ensureActive()
                when (name) {
                    "_reduced", "_thumbnails", "_logs" ->
                        deleteSegs(absent, settings, auth, errors, done, current, onStep, total, context,
                            listOf(userDir, name))
                    // autres dossiers : mis de côté ou supprimés selon [permanent]
                    else -> {
                        deleteOrPark(permanent, absent, settings, auth, errors, done, current, onStep, total, context,
                            parkFolder, stamp, userDir, deviceTag, listOf(userDir, name))
                    }
                }
            }
            // corbeille
            deleteSegs(absent, settings, auth, errors, done, current, onStep, total, context,
                listOf("_Trash", userDir))
            // le dossier utilisateur n'est retiré que vide — seules ses entrées
            // visibles comptent (hors noms commençant par @, # ou .)
            step(current, onStep, total, listOf(userDir))
            // A null listing keeps the user folder. The fallback _wiped folder is visible, so parking
            // into it keeps the user folder.
            val remaining = TrashEngine.listDir("${TrashEngine.urlOfSegs(settings, listOf(userDir))}/", auth)
                ?.filter { !it.first.startsWith("@") && !it.first.startsWith("#") && !it.first.startsWith(".") }
            // Any earlier error, from any step, also keeps the user folder.
            if (errors.isEmpty() && remaining?.isEmpty() == true) {
                val code = callCode(Request.Builder().url(TrashEngine.urlOfSegs(settings, listOf(userDir)))
                    .header("Authorization", auth).delete().build())
                if (code !in 200..299) {
                    errors.add("$userDir : code $code"); jlog(context, "ERREUR dossier utilisateur : code $code")
                } else { done.element++; jlog(context, "dossier utilisateur retiré : $userDir") }
            } else {
                jlog(context, "dossier utilisateur conservé (reste : ${remaining?.joinToString { it.first } ?: "?"})")
            }
        }

        // fichier de règles de ce device
        val rules = listOf("_System", "_rules", "${if (device.isEmpty()) "principal" else device}.json")
        step(current, onStep, total, rules)
        val rulesCode = callCode(Request.Builder().url(TrashEngine.urlOfSegs(settings, rules))
            .header("Authorization", auth).delete().build())
        // A 404 here is neither an error nor counted as done, and it is not added to the absent
        // list either.
        if (rulesCode !in 200..299 && rulesCode != 404) {
            errors.add("${rules.joinToString("/")} : code $rulesCode"); jlog(context, "ERREUR règles : code $rulesCode")
        } else if (rulesCode != 404) { done.element++; jlog(context, "supprimé : ${rules.joinToString("/")}") }

        // dossiers partagés _vers_ de l'utilisateur
        for ((name, _) in versDirs) {
            currentCoroutineContext().ensureActive()
            if (!allUser) {
                // seul le sous-dossier de cet appareil en est retiré, jamais
                // le dossier partagé entier
                deleteSegs(absent, settings, auth, errors, done, current, onStep, total, context,
                    listOf("Shared", name, device))
            } else {
                deleteSegs(absent, settings, auth, errors, done, current, onStep, total, context,
                    listOf("Shared", name))
            }
        }
    } catch (e: CancellationException) { throw e }
    catch (e: Exception) { errors.add(e.message ?: e.javaClass.simpleName); jlog(context, "ERREUR : ${e.message ?: e.javaClass.simpleName}") }
    // Also reached after any exception other than cancellation. The remaining steps are skipped,
    // but the counts gathered so far are still returned.
    jlog(context, "fin : ${done.element} opération(s), ${absent.size} absent(s), ${errors.size} erreur(s)")
    TrashEngine.WipeResult(errors, done.element, absent)
}

/** Ajoute une ligne [wipe] au journal. */
private fun jlog(context: Context, msg: String) = RunLog.add(context, "[wipe] $msg")

/**
 * A path exists only if listing it, with a trailing slash, returns non-null.
 */
private fun exists(settings: AppSettings, auth: String, segs: List<String>) =
    TrashEngine.listDir("${TrashEngine.urlOfSegs(settings, segs)}/", auth) != null

/**
 * IOException becomes -1, which is outside 2xx and not 404, so it is handled as a failed call.
 * Other exceptions reach the caller's catch.
 */
private fun callCode(req: Request): Int = try {
    TrashEngine.longClient.newCall(req).execute().use { it.code }
} catch (e: IOException) { -1 }

private fun step(current: Ref.IntRef, onStep: (Int, Int, String) -> Unit, total: Ref.IntRef, segs: List<String>) {
    // Pre-incremented, so the first step reported is 1. Absent paths still take a step.
    onStep(++current.element, total.element, segs.joinToString("/"))
}

/**
 * Supprime un chemin. Un code autre que 2xx ou 404 n'est compté comme
 * erreur que si un listing montre que le chemin existe encore.
 */
private fun deleteSegs(
    absent: MutableList<String>,
    settings: AppSettings,
    auth: String,
    errors: MutableList<String>,
    done: Ref.IntRef,
    current: Ref.IntRef,
    onStep: (Int, Int, String) -> Unit,
    total: Ref.IntRef,
    context: Context,
    segs: List<String>
) {
    step(current, onStep, total, segs)
    if (!exists(settings, auth, segs)) {
        absent.add(segs.joinToString("/")); jlog(context, "absent : ${segs.joinToString("/")}"); return
    }
    val code = callCode(Request.Builder().url(TrashEngine.urlOfSegs(settings, segs))
        .header("Authorization", auth).delete().build())
    // A failed DELETE is counted as done when a fresh listing no longer finds the path, including
    // when that listing returns null.
    if (code !in 200..299 && code != 404 && exists(settings, auth, segs)) {
        errors.add("${segs.joinToString("/")} : code $code"); jlog(context, "ERREUR suppression ${segs.joinToString("/")} : code $code")
    } else { done.element++; jlog(context, "supprimé : ${segs.joinToString("/")}") }
}

/**
 * Dossier unique de mise de côté (_wiped/<date>_<utilisateur>_<tag>) : créé
 * à la première demande. Si sa création répond autre chose que 201 ou 405,
 * repli dans <utilisateur>/_wiped/<date>_<tag>.
 */
private fun parkDir(
    parkFolder: Ref.ObjectRef<List<String>?>,
    stamp: String, userDir: String, deviceTag: String,
    settings: AppSettings, auth: String, context: Context
): List<String> {
    // Cached for the whole run, so every parked folder lands in the same place. The folder is
    // created only once something present needs parking.
    parkFolder.element?.let { return it }
    val top = listOf("_wiped", "${stamp}_${userDir}_$deviceTag")
    // A network failure gives -1 and so takes the fallback path.
    val code = try { TrashEngine.mkcolSegs(settings, auth, top) } catch (_: IOException) { -1 }
    val folder = when (code) {
        // WebDAV MKCOL answers 405 when the collection already exists, so that counts as usable
        // too.
        201, 405 -> top
        else -> {
            val inside = listOf(userDir, "_wiped", "${stamp}_$deviceTag")
            TrashEngine.mkcolSegs(settings, auth, inside)
            jlog(context, "racine _wiped refusée (code $code) : repli dans le dossier de l'utilisateur")
            inside
        }
    }
    return folder.also { parkFolder.element = it }
}

/** Déplacement dans le dossier _wiped de l'opération, après vérification. */
private fun park(
    absent: MutableList<String>,
    settings: AppSettings,
    auth: String,
    errors: MutableList<String>,
    done: Ref.IntRef,
    current: Ref.IntRef,
    onStep: (Int, Int, String) -> Unit,
    total: Ref.IntRef,
    context: Context,
    parkFolder: Ref.ObjectRef<List<String>?>,
    stamp: String,
    userDir: String,
    deviceTag: String,
    segs: List<String>
) {
    step(current, onStep, total, segs)
    if (!exists(settings, auth, segs)) {
        absent.add(segs.joinToString("/")); jlog(context, "absent : ${segs.joinToString("/")}"); return
    }
    val folder = parkDir(parkFolder, stamp, userDir, deviceTag, settings, auth, context)
    // The target keeps the folder's last segment as its name. Names from one listing are distinct,
    // so parked folders do not collide.
    val code = TrashEngine.move(TrashEngine.urlOfSegs(settings, segs), TrashEngine.urlOfSegs(settings, folder + segs.last()), auth, false)
    // Unlike deletion, any non-2xx move is an error, with no re-check of the source.
    if (code !in 200..299) {
        errors.add("${segs.joinToString("/")} : code $code"); jlog(context, "ERREUR mise de côté ${segs.joinToString("/")} : code $code")
    } else { done.element++; jlog(context, "mis de côté : ${segs.joinToString("/")} -> ${folder.joinToString("/")}/${segs.last()}") }
}

private fun deleteOrPark(
    permanent: Boolean,
    absent: MutableList<String>,
    settings: AppSettings,
    auth: String,
    errors: MutableList<String>,
    done: Ref.IntRef,
    current: Ref.IntRef,
    onStep: (Int, Int, String) -> Unit,
    total: Ref.IntRef,
    context: Context,
    parkFolder: Ref.ObjectRef<List<String>?>,
    stamp: String,
    userDir: String,
    deviceTag: String,
    segs: List<String>
) {
    if (permanent) deleteSegs(absent, settings, auth, errors, done, current, onStep, total, context, segs)
    else park(absent, settings, auth, errors, done, current, onStep, total, context, parkFolder, stamp, userDir, deviceTag, segs)
}
