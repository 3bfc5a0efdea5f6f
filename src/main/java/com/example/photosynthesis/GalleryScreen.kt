/*
 * Shows the gallery in two tabs: the phone's media, optionally browsed by folder with a rule per
 * folder, and the files already on the NAS. Each tab keeps its own remembered state and reloads by
 * bumping a tick counter that keys a LaunchedEffect. MediaStore changes, finished system delete or
 * favorite requests and several actions bump that counter. Selection is a set of keys (media ids
 * on the phone, "folder/name" strings on the NAS) shared by drag select, the top bar and the
 * bottom bar. Before a system delete request is launched, the ids it covers are stored in a
 * pending list so the result handler can find them.
 */
package com.example.photosynthesis

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Is [item] in the folder [path] (null = every folder); [deep] takes its subfolders too. */
internal fun inPath(path: MutableState<String?>, item: MediaItem, deep: Boolean): Boolean {
    // A null path becomes an empty string before normalizing, and an empty normalized path matches
    // every item.
    val p = FolderPolicy.norm(path.value ?: "")
    val f = FolderPolicy.norm(item.folder)
    // The "/" suffix keeps sibling names apart. With p = "DCIM/Cam", "DCIM/Cam/a" matches only
    // when deep is true, and "DCIM/Camera" never matches.
    return p.isEmpty() || f == p || (deep && f.startsWith("$p/"))
}

/**
 * Galerie : les médias des dossiers choisis (par dossier, avec sa règle) et les dossiers du NAS.
 * [photo] (id, vidéo) s'ouvre dans la visionneuse ; à sa fermeture, [onPhotoDone].
 */
@Composable
fun GalleryScreen(photo: Pair<Long, Boolean>? = null, onPhotoDone: () -> Unit = {}) {
    val context = LocalContext.current
    // The pending flags are read while these remember blocks first run, before the effect below
    // clears them. The values survive here, but the next time the screen opens it starts on the
    // phone tab.
    var nasTab by remember {
        mutableStateOf(GalleryNav.pendingNas != null || GalleryNav.pendingReview || GalleryNav.pendingVerify)
    }
    val nasPath = remember { mutableStateOf(GalleryNav.pendingNas ?: "") }
    LaunchedEffect(Unit) {
        GalleryNav.pendingNas = null; GalleryNav.pendingReview = false; GalleryNav.pendingVerify = false
    }
    Column(Modifier.fillMaxSize().padding(horizontal = 8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(onClick = { nasTab = false }, enabled = nasTab) { Text(context.getString(R.string.gal_tab_all)) }
            TextButton(onClick = { nasTab = true }, enabled = !nasTab) { Text(context.getString(R.string.gal_tab_on_nas)) }
        }
        // Each tab owns its own state, so switching tabs drops the other tab's selection and
        // viewer.
        if (nasTab) NasGallery(nasPath) else PhoneGallery(photo, onPhotoDone)
    }
}

@Composable
private fun PhoneGallery(photo: Pair<Long, Boolean>?, onPhotoDone: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val db = remember { SentDb(context) }
    val items = remember { mutableStateOf<List<MediaItem>>(emptyList()) }
    val statuses = remember { mutableStateOf<Map<Long, String>>(emptyMap()) }
    val sentIds = remember { mutableStateOf<Set<Long>>(emptySet()) }
    val selected = remember { mutableStateOf<Set<Long>>(emptySet()) }
    val message = remember { mutableStateOf<String?>(null) }
    val note = remember { mutableStateOf("") }
    val tick = remember { mutableIntStateOf(0) }
    val path = remember { mutableStateOf<String?>(null) }
    val reducing = remember { mutableStateOf(false) }
    val syncing = SyncEngine.running.collectAsState()
    // Plain Ref holders rather than Compose state, so writing them never triggers recomposition.
    // They are handed to loadGalleryData on every reload.
    val favNow = remember { Ref.ObjectRef<Set<String>>().apply { element = emptySet() } }
    val pathsNow = remember { Ref.ObjectRef<Map<String, String>>().apply { element = emptyMap() } }
    val favPathsNow = remember { Ref.ObjectRef<Set<String>>().apply { element = emptySet() } }
    val viewerList = remember { mutableStateOf<List<ViewerItem>?>(null) }
    val viewerStart = remember { mutableIntStateOf(0) }
    val pendingReadyIds = remember { mutableStateOf<List<Long>>(emptyList()) }
    val pendingRemoteIds = remember { mutableStateOf<List<Long>>(emptyList()) }
    val favApply = remember { mutableStateOf<List<MediaItem>>(emptyList()) }
    val favApplyBusy = remember { mutableStateOf(false) }
    var ruleOpen by remember { mutableStateOf(false) }
    var nasOnlyAsk by remember { mutableStateOf(false) }
    // Browse by folder (AppSettings.folderView): off, the chosen folders' items in one grid.
    val byFolder = remember { AppSettings(context).folderView }

    // Each tick bump cancels a load still in progress and starts a new one. The query runs on IO,
    // and the three results are assigned together back on the composition's dispatcher.
    LaunchedEffect(tick.intValue) {
        val (l, s, ids) = withContext(Dispatchers.IO) { loadGalleryData(favNow, context, pathsNow, favPathsNow, db) }
        items.value = l; statuses.value = s; sentIds.value = ids
    }
    // Les changements de MediaStore rechargent la galerie (regroupés, 3 s après le dernier).
    DisposableEffect(Unit) {
        // The observer's callbacks go through a main-looper handler. onDispose unregisters it and
        // drops any queued callbacks, so no reload fires after the screen has left.
        val handler = Handler(Looper.getMainLooper())
        val observer = ReloadObserver(handler) { tick.intValue++ }
        context.contentResolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, observer)
        context.contentResolver.registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, observer)
        onDispose { context.contentResolver.unregisterContentObserver(observer); handler.removeCallbacksAndMessages(null) }
    }
    LaunchedEffect(items.value, photo) {
        // Keyed on the item list as well, so a photo passed in before the first load can still be
        // found once the items arrive.
        photo ?: return@LaunchedEffect
        PhotoOpen.find(items.value, photo.first, photo.second, { it.id }, { it.isVideo })
            ?.let { ViewerOpener(items.value, it, viewerList, viewerStart)() }
    }

    // The result handler runs in a coroutine and reads pendingReadyIds, which the ready button
    // fills before it starts the request.
    val readyLauncher = rememberBatchDeleter { code, uris ->
        scope.launch { readyLauncherResult(code, context, uris, db, pendingReadyIds, note, tick) }
    }
    // Only the result code matters here. The ids to mark come from pendingRemoteIds.
    val remoteLauncher = rememberBatchDeleter { code, _ ->
        scope.launch { remoteLauncherResult(code, context, db, pendingRemoteIds, note, tick) }
    }
    // The note and the reload do not depend on the result code. The count is the size of the list
    // the callback receives.
    val deleter = rememberBatchDeleter { _, uris ->
        note.value = context.getString(R.string.gal_removed_from_phone, uris.size); tick.intValue++
    }
    // Whether the request succeeds or is cancelled, the pending favorite list is cleared and the
    // gallery reloads.
    val favoriter = rememberBatchFavoriter { code, done ->
        note.value = if (code == Activity.RESULT_OK) context.getString(R.string.gal_folder_fav_done, done)
        else context.getString(R.string.gal_folder_fav_cancelled)
        favApply.value = emptyList(); tick.intValue++
    }

    // Deep matching, so a chosen folder also shows its subfolders. A null path shows everything.
    val visible = items.value.filter { inPath(path, it, true) }
    val folders = items.value.map { FolderPolicy.norm(it.folder) }.distinct().sorted()
    val ready = visible.filter { statuses.value[it.id] == "NAS_READY" }
    val trashed = visible.filter { statuses.value[it.id] == "NAS_TRASHED" }
    // Only the selected items in the current view are acted on. Selected ids hidden by a folder
    // change are left out here.
    val chosen = visible.filter { it.id in selected.value }

    Column(Modifier.fillMaxSize()) {
        if (byFolder) FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // The "all folders" button is disabled while no folder is chosen.
            TextButton(onClick = { path.value = null }, enabled = path.value != null) {
                Text(context.getString(R.string.gal_all_folders))
            }
            for (f in folders) TextButton(onClick = { path.value = f }, enabled = path.value != f) { Text(f) }
        }
        if (path.value != null) Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = { ruleOpen = true }) { Text(context.getString(R.string.gal_folder_rule_btn)) }
        }
        if (ready.isNotEmpty()) Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(context.getString(R.string.gal_ready_n, ready.size), Modifier.weight(1f))
            // Every ready id is recorded, but reduced items are not sent in the system delete
            // request. When only reduced items are ready, they are marked done directly without
            // asking the user.
            SButton(onClick = {
                pendingReadyIds.value = ready.map { it.id }
                val uris = ready.filter { !ReduceEngine.isReducedItem(it) }.map { it.uri }
                if (uris.isEmpty()) scope.launch { readyLauncherMarkDone(db, pendingReadyIds); tick.intValue++ }
                else readyLauncher.delete(uris) { note.value = it }
            }) { Text(context.getString(R.string.gal_remove_here)) }
            SOutlinedButton(onClick = {
                scope.launch { keepReady(context, ready.map { it.id }, db, selected, message, tick) }
            }) { Text(context.getString(R.string.gal_keep)) }
        }
        if (trashed.isNotEmpty()) Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(context.getString(R.string.gal_trashed_elsewhere_n, trashed.size), Modifier.weight(1f))
            SButton(onClick = {
                scope.launch {
                    // Reduced copies are removed directly on IO. Only the originals go through the
                    // system delete request, whose result marks pendingRemoteIds.
                    val (reduced, originals) = trashed.partition { ReduceEngine.isReducedItem(it) }
                    withContext(Dispatchers.IO) { removeTrashedHere(reduced, db, context) }
                    pendingRemoteIds.value = originals.map { it.id }
                    if (originals.isEmpty()) { remoteLauncherMarkDone(db, pendingRemoteIds); tick.intValue++ }
                    else remoteLauncher.delete(originals.map { it.uri }) { note.value = it }
                }
            }) { Text(context.getString(R.string.gal_remove_here)) }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Busy is set before the search is launched, which disables the button so a second tap
            // cannot start another search.
            OutlinedButton(enabled = !favApplyBusy.value, onClick = {
                favApplyBusy.value = true
                scope.launch { favApplySearch(context, favApplyBusy, note, favApply) }
            }) { Text(context.getString(R.string.ui_fav_apply_btn)) }
            // Appears only after the search has found media to favorite. It sends their URIs in a
            // single request.
            if (favApply.value.isNotEmpty()) SButton(onClick = { favoriter.apply(favApply.value.map { it.uri }) { note.value = it } }) {
                Text(context.getString(R.string.ui_fav_apply_text, favApply.value.size))
            }
        }
        // The null message is dropped, and an empty note is skipped.
        for (t in listOfNotNull(message.value, note.value)) if (t.isNotEmpty()) Text(t)
        if (reducing.value) Text(context.getString(R.string.gal_reduced_info))
        // Whether everything is selected is judged by count alone. Toggling clears the selection
        // when the counts match, and otherwise selects every visible id.
        if (selected.value.isNotEmpty()) SelectionTopBar(
            count = selected.value.size,
            allSelected = selected.value.size == visible.size,
            onClear = { selected.value = emptySet() },
            onToggleAll = {
                selected.value = if (selected.value.size == visible.size) emptySet() else visible.map { it.id }.toSet()
            },
        )
        if (items.value.isEmpty()) Text(context.getString(R.string.gal_no_photo))
        val grid = rememberLazyGridState()
        LazyVerticalGrid(
            GridCells.Fixed(3),
            state = grid,
            modifier = Modifier.weight(1f).dragSelect(grid, visible, { it.id }, { it.id }, selected.value) { selected.value = it },
        ) {
            // Media ids serve both as the grid keys and as the selection keys.
            items(visible, key = { it.id }) { item ->
                SelectableCell(
                    selectionActive = selected.value.isNotEmpty(),
                    selected = item.id in selected.value,
                    onOpen = ViewerOpener(visible, item, viewerList, viewerStart),
                    onToggle = SelectionToggle(item, selected),
                ) {
                    AsyncImage(item.uri, contentDescription = item.name, contentScale = ContentScale.Crop,
                        modifier = Modifier.fillMaxSize())
                    // Counted as sent when the item is recorded as sent, is a reduced item, or
                    // lives in a managed folder. Any of these hides the "not sent yet" badge when
                    // there is no known status.
                    statusLabel(statuses.value[item.id], item.id in sentIds.value ||
                        ReduceEngine.isReducedItem(item) || ReduceEngine.isManagedFolder(item.folder))?.let {
                        Text(context.getString(it), Modifier.align(Alignment.BottomStart).padding(2.dp),
                            style = MaterialTheme.typography.labelSmall)
                    }
                }
            }
        }
        if (chosen.isNotEmpty()) SelectionBottomBar(
            main = listOf(
                BarAction(context.getString(R.string.gal_delete_everywhere)) {
                    scope.launch {
                        // Keys are gathered on IO from a throwaway state that wraps the current
                        // choice. deleteEverywhere gets its own empty selection state, and the
                        // real selection is cleared only after it returns.
                        val files = withContext(Dispatchers.IO) { phoneKeys(db, context, mutableStateOf(chosen)) }.toList()
                        deleteEverywhere(context, files, db, mutableStateOf(emptySet()), note, tick)
                        selected.value = emptySet()
                    }
                },
                BarAction(context.getString(R.string.gal_delete_from_phone)) {
                    // The selection is cleared right after the request is launched, not when its
                    // result arrives.
                    deleter.delete(chosen.map { it.uri }) { note.value = it }; selected.value = emptySet()
                },
            ),
            more = listOf(
                BarAction(context.getString(R.string.gal_nas_only_dots)) { nasOnlyAsk = true },
                BarAction(context.getString(R.string.gal_phone_only)) {
                    scope.launch {
                        // Marked on IO first, then the reload shows the new status.
                        withContext(Dispatchers.IO) { setLocalOnly(db, chosen.map { it.id }) }
                        note.value = context.getString(R.string.gal_local_only_done, chosen.size)
                        selected.value = emptySet(); tick.intValue++
                    }
                },
                BarAction(context.getString(R.string.gal_download_original)) {
                    // Queued as jobs carrying id and name pairs. The selection is cleared without
                    // waiting for the downloads.
                    RestoreEngine.enqueueJobs(context, "orig", chosen.map { it.id to it.name })
                    note.value = context.getString(R.string.job_queued_orig, chosen.size); selected.value = emptySet()
                },
                BarAction(context.getString(R.string.gal_folder_fav_btn)) {
                    favoriter.apply(chosen.map { it.uri }) { note.value = it }; selected.value = emptySet()
                },
            ),
        )
    }

    // Closing the viewer calls onPhotoDone whenever the screen was given a photo, whichever tile
    // was open.
    viewerList.value?.let { list ->
        MediaViewer(list, viewerStart.intValue, onClose = {
            viewerList.value = null
            if (photo != null) onPhotoDone()
        }, onActions = {}, hideActions = true)
    }
    if (nasOnlyAsk) {
        // Remembered inside the if, so the checkbox goes back to checked each time the dialog
        // opens again.
        var keepReduced by remember { mutableStateOf(true) }
        AlertDialog(
            onDismissRequest = { nasOnlyAsk = false },
            title = { Text(context.getString(R.string.gal_nas_only_title)) },
            text = {
                Column {
                    Text(context.getString(R.string.gal_nas_only_body, chosen.size))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(keepReduced, { keepReduced = it })
                        Text(context.getString(R.string.gal_keep_reduced))
                    }
                }
            },
            confirmButton = {
                STextButton(onClick = {
                    nasOnlyAsk = false
                    scope.launch {
                        // Runs on IO with the current statuses. The selection is cleared and a
                        // sync is requested once it returns.
                        withContext(Dispatchers.IO) { runNasOnly(db, chosen, keepReduced, statuses) }
                        note.value = context.getString(R.string.gal_status_updated_n, chosen.size)
                        selected.value = emptySet(); SyncScheduler.requestSoon(context)
                    }
                }) { Text(context.getString(R.string.gal_confirm)) }
            },
            dismissButton = { TextButton(onClick = { nasOnlyAsk = false }) { Text(context.getString(R.string.c_cancel)) } },
        )
    }
    // The dialog closes first, then the rule is applied in a coroutine that receives the gallery's
    // state holders.
    if (ruleOpen) FolderRuleDialog(path, db, onDismiss = { ruleOpen = false }) { mode, side, push, withdraw, pushedBefore, doApply ->
        ruleOpen = false
        scope.launch {
            applyGalleryRules(context, doApply, deleter, mode, db, side, push, "*", false, pushedBefore, withdraw,
                path, items, scope, syncing, message, statuses, sentIds, selected, tick, reducing)
        }
    }
}

/** Badge of a tile: its rule status, or "not sent yet". */
private fun statusLabel(status: String?, sent: Boolean): Int? = when (status) {
    "NAS_READY" -> R.string.gal_st_ready
    "NAS_REDUCE" -> R.string.gal_st_nas_reduce
    "NAS_DELETE" -> R.string.gal_st_nas_delete
    "LOCAL_ONLY" -> R.string.gal_st_local
    "SHARED" -> R.string.gal_st_shared
    "NAS_TRASHED" -> R.string.gal_badge_trashed_elsewhere
    else -> if (sent) null else R.string.gal_not_sent_yet
}

/** Règle d'un dossier : mode, taille réduite, partage, retrait ; appliquer aux médias déjà là. */
@Composable
private fun FolderRuleDialog(
    path: MutableState<String?>,
    db: SentDb,
    onDismiss: () -> Unit,
    onSave: (mode: String, side: Int, push: Boolean, withdraw: String, pushedBefore: Boolean, doApply: Boolean) -> Unit,
) {
    val context = LocalContext.current
    // Loads this folder's own rule on IO, keyed on the raw path. The value is null until the load
    // ends, so the dialog first shows the inherited text and the defaults.
    val own by produceState<FolderRule?>(null, path.value) {
        value = withContext(Dispatchers.IO) { db.allPolicies()[path.value] }
    }
    // These three fields are keyed on the loaded rule. When the load finishes they reset to its
    // values, replacing any choice made before then.
    var mode by remember(own) { mutableStateOf(own?.mode ?: "INHERIT") }
    var side by remember(own) { mutableStateOf(own?.maxSide ?: 0) }
    var push by remember(own) { mutableStateOf(own?.push ?: false) }
    var withdraw by remember { mutableStateOf("ASK") }
    var doApply by remember { mutableStateOf(false) }
    // True only when the stored rule had push on.
    val pushedBefore = own?.push == true
    val modes = listOf("INHERIT" to R.string.gal_mode_inherit, "LOCAL_ONLY" to R.string.gal_mode_local,
        "NAS_REDUCE" to R.string.gal_mode_nas_reduce, "NAS_DELETE" to R.string.gal_mode_nas_delete,
        "SHARED" to R.string.gal_mode_shared)
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(context.getString(R.string.gal_folder_title, path.value)) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                Text(context.getString(if (own != null) R.string.gal_rule_own else R.string.gal_rule_inherited))
                for ((m, label) in modes) Row(Modifier.clickable { mode = m }, verticalAlignment = Alignment.CenterVertically) {
                    RadioButton(mode == m, { mode = m })
                    Text(context.getString(label))
                }
                if (mode == "NAS_REDUCE") {
                    Text(context.getString(R.string.gal_reduced_size_title))
                    // Offered only in the reduce mode. With no stored rule, side starts at 0 and
                    // no size button is disabled.
                    Row { for (s in listOf(1280, 1920, 2560)) TextButton(onClick = { side = s }, enabled = side != s) { Text("$s") } }
                }
                // The push value is kept when switching to another mode and is still passed to
                // onSave.
                if (mode == "SHARED" || mode == "NAS_REDUCE") Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(push, { push = it })
                    Text(context.getString(R.string.gal_share_folder))
                }
                // Shown when the folder was pushed before and the new choice no longer pushes. For
                // example, a previously pushed folder switched to LOCAL_ONLY, or left on SHARED
                // with push unchecked, asks how to withdraw.
                if (pushedBefore && !(push && (mode == "SHARED" || mode == "NAS_REDUCE"))) {
                    for ((w, label) in listOf("ASK" to R.string.gal_withdraw_ask, "AUTO" to R.string.gal_withdraw_auto,
                        "KEEP" to R.string.gal_withdraw_keep)) Row(Modifier.clickable { withdraw = w }, verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(withdraw == w, { withdraw = w })
                        Text(context.getString(label))
                    }
                }
                Row(Modifier.clickable { doApply = !doApply }, verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(doApply, { doApply = it })
                    Text(context.getString(R.string.gal_apply_existing))
                }
                Text(context.getString(R.string.gal_subfolders_included), style = MaterialTheme.typography.bodySmall)
            }
        },
        confirmButton = {
            STextButton(onClick = { onSave(mode, side, push, withdraw, pushedBefore, doApply) }) {
                Text(context.getString(R.string.gal_save))
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(context.getString(R.string.c_cancel)) } },
    )
}

/** Les dossiers du NAS et leurs fichiers (vignettes), avec téléchargement, suppression partout et dossiers vides. */
@Composable
private fun NasGallery(nasPath: MutableState<String>) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val db = remember { SentDb(context) }
    val tick = remember { mutableIntStateOf(0) }
    val busy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    val note = remember { mutableStateOf("") }
    val sel = remember { mutableStateOf<Set<String>>(emptySet()) }
    var emptyAsk by remember { mutableStateOf(false) }
    var nas by remember { mutableStateOf<List<Pair<String, String>>?>(null) }
    var empty by remember { mutableStateOf<List<String>>(emptyList()) }
    var error by remember { mutableStateOf("") }
    var viewer by remember { mutableStateOf<Pair<List<ViewerItem>, Int>?>(null) }
    // On failure, nas keeps its previous value, null on the first load, and the error text
    // replaces the loading text. A null exception message reads as "null".
    LaunchedEffect(tick.intValue) {
        try {
            nas = TrashEngine.listNasFiles(context)
            // Read right after the listing returns, and sorted for the button count and the dialog
            // list.
            empty = TrashEngine.lastEmptyDirs.sorted()
        } catch (e: Exception) {
            error = context.getString(R.string.gal_nas_read_error, e.message.toString())
        }
    }
    // Both sets reload on every tick, alongside the file list.
    val favPaths by produceState(emptySet<String>(), tick.intValue) { value = allPathsForGallery(context) }
    val queued by produceState(emptySet<Pair<String, String>>(), tick.intValue) {
        value = withContext(Dispatchers.IO) { queuedKeys(db) }
    }
    Column(Modifier.fillMaxSize()) {
        val all = nas
        // Until the first listing arrives, only the loading or error text is shown and the rest of
        // the column is skipped.
        if (all == null) { Text(if (error.isEmpty()) context.getString(R.string.gal_reading_nas) else error); return@Column }
        val leaves = all.map { it.first }.distinct().sorted()
        FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // Changing folder clears the selection, so a selection never spans two NAS folders.
            for (leaf in leaves) TextButton(onClick = { nasPath.value = leaf; sel.value = emptySet() }, enabled = nasPath.value != leaf) {
                Text(leaf)
            }
        }
        if (empty.isNotEmpty()) SOutlinedButton(onClick = { emptyAsk = true }, enabled = !busy.value) {
            Text(context.getString(R.string.gal_folder_delete_empty, empty.size))
        }
        for (t in listOfNotNull(message.value, note.value)) if (t.isNotEmpty()) Text(t)
        // Exact folder match with no subfolders. The empty initial path shows only files whose
        // folder is empty.
        val files = all.filter { it.first == nasPath.value }
        if (nasPath.value.isNotEmpty()) Text(context.getString(R.string.gal_nas_folder_is, nasPath.value))
        if (nasPath.value.isNotEmpty() && files.isEmpty()) Text(context.getString(R.string.gal_empty_folder))
        // The folder and name joined by "/" form the single key for grid items, drag select and
        // the selection set.
        val keyOf = { f: Pair<String, String> -> "${f.first}/${f.second}" }
        if (sel.value.isNotEmpty()) SelectionTopBar(
            count = sel.value.size,
            allSelected = sel.value.size == files.size,
            onClear = { sel.value = emptySet() },
            onToggleAll = { sel.value = if (sel.value.size == files.size) emptySet() else files.map(keyOf).toSet() },
        )
        val grid = rememberLazyGridState()
        LazyVerticalGrid(
            GridCells.Fixed(3),
            state = grid,
            modifier = Modifier.weight(1f).dragSelect(grid, files, keyOf, keyOf, sel.value) { sel.value = it },
        ) {
            items(files, key = keyOf) { f ->
                val key = keyOf(f)
                SelectableCell(
                    selectionActive = sel.value.isNotEmpty(),
                    selected = key in sel.value,
                    onOpen = {
                        viewer = files.map { ViewerItem(it.second, TrashEngine.isVideoName(it.second), null, it) } to files.indexOf(f)
                    },
                    onToggle = { sel.value = if (key in sel.value) sel.value - key else sel.value + key },
                ) {
                    // The folder path is split into segments, and the file name is appended as the
                    // last segment.
                    NasThumb(f.first.split('/') + f.second, TrashEngine.isVideoName(f.second), Modifier.fillMaxSize())
                    Box(Modifier.align(Alignment.BottomStart).padding(2.dp)) {
                        Text((if (key in favPaths) "♥ " else "") + (if (f in queued) context.getString(R.string.gal_queued_to_trash) else ""),
                            style = MaterialTheme.typography.labelSmall)
                    }
                }
            }
        }
        val chosen = files.filter { keyOf(it) in sel.value }
        if (chosen.isNotEmpty()) SelectionBottomBar(
            main = listOf(
                BarAction(context.getString(R.string.gal_restore_originals)) {
                    // The flag is false here and true for the reduced restore below. Both queue
                    // the chosen pairs and clear the selection at once.
                    RestoreEngine.enqueue(context, chosen, false)
                    note.value = context.getString(R.string.restore_queued, chosen.size); sel.value = emptySet()
                },
                BarAction(context.getString(R.string.gal_restore_reduced)) {
                    RestoreEngine.enqueue(context, chosen, true)
                    note.value = context.getString(R.string.restore_queued, chosen.size); sel.value = emptySet()
                },
            ),
            more = listOf(BarAction(context.getString(R.string.gal_delete_everywhere)) {
                // Receives the real selection state, unlike the phone tab, so deleteEverywhere
                // itself can update it along with the note and the tick.
                scope.launch { deleteEverywhere(context, chosen, db, sel, note, tick) }
            }),
        )
    }
    viewer?.let { (list, start) -> MediaViewer(list, start, onClose = { viewer = null }, onActions = {}, hideActions = true) }
    if (emptyAsk) AlertDialog(
        onDismissRequest = { emptyAsk = false },
        title = { Text(context.getString(R.string.gal_empty_del_title)) },
        text = { Text(context.getString(R.string.gal_empty_del_body, empty.size) + "\n" + empty.take(15).joinToString("\n")) },
        confirmButton = {
            STextButton(onClick = {
                emptyAsk = false; busy.value = true
                scope.launch { emptyDirsCleanup(context, empty, message, nasPath, busy, tick) }
            }) { Text(context.getString(R.string.gal_empty_del_btn)) }
        },
        dismissButton = { TextButton(onClick = { emptyAsk = false }) { Text(context.getString(R.string.c_cancel)) } },
    )
}
