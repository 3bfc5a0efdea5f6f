package com.example.photosynthesis

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Stable identity for a viewer entry (used to look up its checkbox). */
fun viewerKey(e: ViewerItem): String =
    e.phone?.baseUri?.toString() ?: e.nas?.let { "${it.first}/${it.second}" } ?: e.name

/**
 * Play a video on Android, honoring the configured video player.
 * Returns "" on success, or an error message.
 *  - "ASK": always show the app chooser (ignore a stored default)
 *  - a package name: play with that player, fall back to the default handler if absent
 *  - "" (unset): the system default handler
 */
internal fun playUri(context: Context, uri: Uri, mime: String): String {
    val pkg = AppSettings(context).videoPlayer
    return try {
        // NEW_TASK lets a non-Activity context start the player. The read grant lets the player
        // open content URIs.
        val flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
        when {
            // The flags are added to the chooser intent as well as to the wrapped intent.
            pkg == "ASK" -> context.startActivity(
                Intent.createChooser(buildViewIntent(uri, mime, flags), null).addFlags(flags))
            // setPackage limits resolution to the configured player, so a missing package throws
            // ActivityNotFoundException.
            pkg.isNotEmpty() -> try {
                context.startActivity(buildViewIntent(uri, mime, flags).setPackage(pkg))
            } catch (_: ActivityNotFoundException) {
                // Chosen player is gone -> use the default handler this time.
                context.startActivity(buildViewIntent(uri, mime, flags))
            }
            else -> context.startActivity(buildViewIntent(uri, mime, flags))
        }
        ""
    } catch (_: Exception) {
        // Any failure to start, including having no handler at all, turns into the user-facing
        // message instead of propagating.
        context.getString(R.string.gal_v_no_video_app)
    }
}

private fun buildViewIntent(uri: Uri, mime: String, flags: Int) =
    Intent(Intent.ACTION_VIEW).setDataAndType(uri, mime).addFlags(flags)

/**
 * Fullscreen media viewer: zoom (pinch, double-tap), pan (while zoomed) and
 * horizontal-swipe navigation through [items]. Images open near-instantly
 * via the thumbnail, then the full image swaps in. Videos play in the system
 * player.
 *
 * Buttons at the bottom expose the per-item actions via [onActions] (none when null).
 *
 * [selected]/[onToggleSelect] (optional): render a per-item checkbox so bulk
 * selection can be made right in the viewer. [hideActions] hides the actions
 * button. [actionsLocked] disables the action button. [onBack] answers the system
 * back (default: [onClose]); [showName] shows the item's name in the top bar.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun MediaViewer(
    items: List<ViewerItem>,
    startIndex: Int,
    onClose: () -> Unit,
    onActions: ((ViewerItem) -> Unit)? = null,
    selected: Set<String>? = null,
    onToggleSelect: ((ViewerItem) -> Unit)? = null,
    hideActions: Boolean = false,
    actionsLocked: Boolean = false,
    onBack: () -> Unit = onClose,
    showName: Boolean = true,
) {
    // Returning early is required: with no entries, lastIndex is -1 and coerceIn(0, -1) below
    // would throw.
    if (items.isEmpty()) return
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The start position is clamped into range: startIndex = 7 with 5 items opens item 4. The
    // position is remembered once, so later changes to startIndex are ignored.
    val indexState = remember { mutableIntStateOf(startIndex.coerceIn(0, items.lastIndex)) }
    var index by indexState
    val item = items[index]

    // One-off background work on the IO dispatcher when the viewer opens.
    LaunchedEffect(Unit) { withContext(Dispatchers.IO) { purgeOldViewerFiles(context) } }

    // Zoom / pan / swipe drag. Reset whenever the item changes.
    val scaleState = remember(index) { mutableFloatStateOf(1f) }
    var scale by scaleState
    // These values are keyed on index, so each new item starts unzoomed, centred, undragged, with
    // no note and not busy.
    val offsetState = remember(index) { mutableStateOf(Offset.Zero) }
    var offset by offsetState
    val dragXState = remember(index) { mutableFloatStateOf(0f) }
    var dragX by dragXState
    // Not keyed on index, because the box size does not depend on which item is shown.
    val boxState = remember { mutableStateOf(IntSize.Zero) }
    var boxSize by boxState

    var note by remember(index) { mutableStateOf("") }
    var busy by remember(index) { mutableStateOf(false) }
    var showInfo by remember(index) { mutableStateOf(false) }

    // Thumbnail first (instant), then the full image replaces it.
    val bitmap by produceState<Bitmap?>(null, index) {
        val phone = item.phone
        val nas = item.nas
        when {
            phone != null -> value = ViewerLoader.phone(context, phone)
            nas != null -> {
                // Show the cached thumbnail immediately (and keep it if the
                // full download fails)...
                value = NasThumbs.load(context, listOf(nas.first, nas.second))
                // ...then fetch the full-resolution image. Videos keep their
                // thumbnail as the poster.
                if (!item.isVideo) {
                    // The note is set before the fetch so the user sees that the thumbnail is only
                    // a placeholder.
                    note = context.getString(R.string.gal_v_loading_full)
                    val f = ViewerLoader.fetch(context, nas.first, nas.second)
                    val full = f?.let { ViewerLoader.decodeFile(it) }
                    // On a failed fetch or decode, value is left alone, so the thumbnail stays on
                    // screen.
                    if (full != null) { value = full; note = "" }
                    else note = context.getString(R.string.gal_v_full_unavailable)
                }
            }
        }
    }

    // The dialog fills the whole screen and draws behind the system bars, which is why both bars
    // apply safeDrawingPadding.
    Dialog(
        onDismissRequest = onBack,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)
    ) {
        Box(
            Modifier
                .fillMaxSize()
                .background(Color.Black)
                .onSizeChanged { boxSize = it }
                // Gesture 1: double-tap zooms in / back out.
                .pointerInput(index) { tapZoom(scaleState, offsetState) }
                // Gesture 2: pinch-zoom, pan-while-zoomed and horizontal swipe to navigate. Set
                // after the tap so it sees the finger first and its consumed moves are no tap.
                .pointerInput(index) { swipeGesture(items, scaleState, offsetState, boxState, dragXState, indexState) }
            ,
            contentAlignment = Alignment.TopStart
        ) {
            val bmp = bitmap
            if (bmp != null) {
                Image(bmp.asImageBitmap(), null,
                    modifier = Modifier.fillMaxSize().graphicsLayer {
                        scaleX = scale; scaleY = scale
                        // Only the horizontal translation gets dragX, so the image follows the
                        // finger sideways during a swipe.
                        translationX = offset.x + dragX; translationY = offset.y
                    },
                    contentScale = ContentScale.Fit)
            } else Text(context.getString(R.string.gal_v_loading),
                modifier = Modifier.align(Alignment.Center), color = Color.White)

            // Prev/next shortcuts (besides swipe)
            if (index > 0) OutlinedButton(onClick = { index -= 1 },
                modifier = Modifier.align(Alignment.CenterStart).padding(start = 4.dp)) { Text("<") }
            if (index < items.lastIndex) OutlinedButton(onClick = { index += 1 },
                modifier = Modifier.align(Alignment.CenterEnd).padding(end = 4.dp)) { Text(">") }

            // Top bar: close + title + (optional per-item checkbox)
            Row(
                Modifier
                    .align(Alignment.TopStart)
                    .fillMaxWidth()
                    .safeDrawingPadding()
                    .background(Color(0x66000000))
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically
            ) {
                OutlinedButton(onClick = onClose) { Text(stringResource(R.string.gal_close)) }
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    if (showName) Text(item.name, color = Color.White, maxLines = 1, style = MaterialTheme.typography.titleSmall)
                    Text(
                        "${index + 1} / ${items.size}" + if (item.nas != null) context.getString(R.string.gal_v_on_nas) else "",
                        color = Color.White, style = MaterialTheme.typography.bodySmall
                    )
                }
                // Per-item checkbox toggle
                if (onToggleSelect != null) {
                    // A null selected counts as unchecked. The lookup uses the same key as
                    // viewerKey.
                    val checked = selected?.contains(viewerKey(item)) == true
                    Button(onClick = { onToggleSelect(item) }) {
                        Text(context.getString(if (checked) R.string.gal_v_checked else R.string.gal_v_check))
                    }
                }
            }

            // Bottom bar: status + actions, above the system navigation bar
            Column(
                Modifier
                    .align(Alignment.BottomStart)
                    .fillMaxWidth()
                    .safeDrawingPadding()
                    .background(Color(0x66000000))
                    .padding(8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                if (note.isNotEmpty()) Text(note, color = Color.White, style = MaterialTheme.typography.bodySmall)
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    if (item.isVideo) {
                        val phone = item.phone
                        val nas = item.nas
                        Button(enabled = !busy, onClick = {
                            when {
                                // playUri returns "" on success, so a successful start clears any
                                // previous note.
                                phone != null -> note = playUri(context, phone.baseUri, phone.mime)
                                nas != null -> {
                                    // busy disables the play button until the download callback
                                    // sets it back.
                                    busy = true
                                    note = context.getString(R.string.gal_v_downloading_video)
                                    // The download runs in the composition's scope, so it is
                                    // cancelled when the viewer leaves composition.
                                    scope.launch { downloadNasVideo(context, nas, { note = it }, { busy = it }) }
                                }
                            }
                        }) { Text(context.getString(if (item.nas != null) R.string.gal_v_download_play else R.string.gal_v_play)) }
                    }
                    OutlinedButton(onClick = { showInfo = true }) { Text(context.getString(R.string.info_btn)) }
                    if (!hideActions && onActions != null) {
                        OutlinedButton(onClick = { onActions(item) },
                            enabled = !actionsLocked) { Text(context.getString(R.string.gal_v_actions)) }
                    }
                }
                Text(context.getString(R.string.gal_v_hint),
                    color = Color(0xFFBBBBBB), style = MaterialTheme.typography.bodySmall)
            }
        }
    }

    if (showInfo) {
        // The info dialog loads the rows for the current index and shows the loading text while
        // they are null.
        val info by produceState<List<Pair<String, String>>?>(null, index) {
            value = MediaInfo.load(context, item)
        }
        AlertDialog(
            onDismissRequest = { showInfo = false },
            confirmButton = { TextButton(onClick = { showInfo = false }) { Text(context.getString(R.string.gal_close)) } },
            title = { Text(context.getString(R.string.info_title)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
                    val rows = info
                    if (rows == null) Text(context.getString(R.string.info_loading), style = MaterialTheme.typography.bodyMedium)
                    else rows.forEach { (label, value) ->
                        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                            Text(label, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelSmall)
                            Text(value, style = MaterialTheme.typography.bodyMedium)
                        }
                    }
                }
            }
        )
    }
}
