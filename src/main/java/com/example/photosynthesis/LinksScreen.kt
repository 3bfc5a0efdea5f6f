/*
 * Shows a link-analysis screen: tapping analyze runs LinksEngine.analyze in a coroutine and stores
 * its Report in Compose state, which then drives a list of per-category sections. The found and
 * relink categories act at once. The missing, reduced-only and orphan categories switch the whole
 * screen to a ReviewGrid, with an optional MediaViewer for previews. Selection, the open review
 * and the viewer are remembered state shared by these views, so each review button clears the
 * selection before opening its grid.
 */
package com.example.photosynthesis

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * Screen that analyzes the links between phone and NAS items and offers a fix per finding category.
 * The missing, reduced-only and orphan categories open a review grid before anything is acted on.
 */
@Composable
fun LinksScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Null before the first analysis and again while a re-analysis runs, because the analyze
    // button clears it before launching.
    val report = remember { mutableStateOf<LinksEngine.Report?>(null) }
    // Disables every action button while an analysis, deletion or restore is in progress.
    val busy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf("") }
    // Chooses which review grid replaces the main list. NONE shows the list.
    val review = remember { mutableStateOf(Review.NONE) }
    // Holds string keys of selected entries. The viewer toggles keys built from the phone item's
    // baseUri, and each review button empties the set before opening its grid.
    val selection = remember { mutableStateOf(setOf<String>()) }
    // The entries being previewed and the index to start at, or null when no viewer is open.
    val viewer = remember { mutableStateOf<Pair<List<ReviewEntry>, Int>?>(null) }
    // Items handed to the batch deleters; only those actually deleted are reported back.
    val pendingReduced = remember { mutableStateOf(listOf<LinksEngine.ReducedOnly>()) }
    val pendingOrphans = remember { mutableStateOf(listOf<MediaItem>()) }

    // Back closes the viewer first, then the review grid, and only then leaves the screen.
    BackHandler {
        if (viewer.value != null) viewer.value = null
        else if (review.value != Review.NONE) review.value = Review.NONE
        else onBack()
    }

    // Each category has its own deleter, so a result is matched against the right pending list.
    // For example, three items are pending and the result holds two of their URIs: only those two
    // reach deleteReduced.
    val deleter = rememberBatchDeleter { code, deleted ->
        val done = pendingReduced.value.filter { it.item.baseUri in deleted }
        scope.launch { deleteReduced(context, done, code, report, message, busy) }
    }
    // Same pattern as above, but pending orphans are plain MediaItems, so their own baseUri is
    // matched directly.
    val orphanDeleter = rememberBatchDeleter { code, deleted ->
        val done = pendingOrphans.value.filter { it.baseUri in deleted }
        scope.launch { deleteOrphans(context, done, code, report, message, busy) }
    }

    val rep = report.value
    // A review is drawn only when a report exists. If the report is null, the screen falls through
    // to the main list even if a review value is still set.
    if (rep != null && review.value != Review.NONE) {
        when (review.value) {
            // Each entry's ref is the ReducedOnly itself, so the cast in onPrimary holds. The
            // second ReviewEntry flag is true when the item has a trash entry. Delete marks the
            // screen busy before handing the URIs to the deleter. Restore runs in a coroutine with
            // the selection and the current report.
            Review.REDUCED_ONLY -> ReviewGrid(
                title = context.getString(R.string.lnk_t_reduced),
                hint = context.getString(R.string.lnk_h_reduced),
                items = rep.reducedOnly.map { ReviewEntry(it.item, it.trash != null, it) },
                busy = busy.value, selection = selection.value, onSelection = { selection.value = it },
                primaryLabel = context.getString(R.string.lnk_b_delete_all),
                primaryConfirm = context.getString(R.string.lnk_c_delete_all),
                secondaryLabel = context.getString(R.string.lnk_b_restore),
                destructive = true,
                onPrimary = { sel ->
                    val picked = sel.map { it.ref as LinksEngine.ReducedOnly }
                    pendingReduced.value = picked
                    busy.value = true
                    deleter.delete(picked.map { it.item.baseUri }) { message.value = it }
                },
                onSecondary = { sel ->
                    busy.value = true
                    scope.launch { restoreSelectedOriginals(context, sel, rep, report, message, busy) }
                },
                onPreview = { list, index -> viewer.value = list to index },
                onBack = { review.value = Review.NONE },
            )
            // Resend has no confirmation and no secondary action, and it launches without setting
            // busy.
            Review.MISSING -> ReviewGrid(
                title = context.getString(R.string.lnk_t_missing),
                hint = context.getString(R.string.lnk_h_missing),
                items = rep.missing.map { ReviewEntry(it.item, false, it) },
                busy = busy.value, selection = selection.value, onSelection = { selection.value = it },
                primaryLabel = context.getString(R.string.lnk_b_resend), primaryConfirm = null,
                secondaryLabel = null,
                destructive = false,
                onPrimary = { sel -> scope.launch { resendMissing(sel, context, rep, report, message) } },
                onSecondary = {},
                onPreview = { list, index -> viewer.value = list to index },
                onBack = { review.value = Review.NONE },
            )
            // Here the MediaItem is both the shown item and the ref, which is why onPrimary can
            // cast the ref back to MediaItem.
            Review.ORPHANS -> ReviewGrid(
                title = context.getString(R.string.lnk_t_orphans),
                hint = context.getString(R.string.lnk_h_orphans),
                items = rep.orphans.map { ReviewEntry(it, false, it) },
                busy = busy.value, selection = selection.value, onSelection = { selection.value = it },
                primaryLabel = context.getString(R.string.lnk_b_delete_phone),
                primaryConfirm = context.getString(R.string.lnk_c_delete_phone),
                secondaryLabel = null,
                destructive = false,
                onPrimary = { sel ->
                    val picked = sel.map { it.ref as MediaItem }
                    pendingOrphans.value = picked
                    busy.value = true
                    orphanDeleter.delete(picked.map { it.baseUri }) { message.value = it }
                },
                onSecondary = {},
                onPreview = { list, index -> viewer.value = list to index },
                onBack = { review.value = Review.NONE },
            )
            else -> Unit
        }
        // The viewer is composed after the grid and shares its selection. The entries are
        // converted to ViewerItems, keeping their name, video flag and phone item.
        viewer.value?.let { (list, index) ->
            MediaViewer(
                items = list.map { ViewerItem(it.item.name, it.item.isVideo, it.item, null) },
                startIndex = index,
                onBack = { viewer.value = null },
                onClose = { viewer.value = null },
                selected = selection.value,
                onToggleSelect = { entry ->
                    val key = entry.phone?.baseUri?.toString()
                    if (key != null) {
                        // Toggles membership. With selection {a, b}, toggling a gives {b}. Entries
                        // without a phone baseUri are ignored.
                        selection.value = if (key in selection.value) selection.value - key else selection.value + key
                    }
                },
                showName = true,
            )
        }
        // Returning here skips the main list entirely while a review is open.
        return
    }

    LazyColumn(
        Modifier.fillMaxSize().safeDrawingPadding().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // This header item is always shown, whether or not a report exists.
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(context.getString(R.string.lnk_title), style = MaterialTheme.typography.headlineSmall)
                Text(context.getString(R.string.lnk_intro), style = MaterialTheme.typography.bodyMedium)
                // State is reset before launching, so buttons are disabled, stale sections
                // disappear and any open review closes during the run.
                SButton(
                    onClick = {
                        message.value = ""
                        busy.value = true
                        report.value = null
                        review.value = Review.NONE
                        scope.launch {
                            try {
                                // Progress text from the engine is written into message while it
                                // runs, then cleared on success.
                                report.value = LinksEngine.analyze(context) { message.value = it }
                                message.value = ""
                            } catch (e: Exception) {
                                // Cancellation, for example when the scope ends as the screen
                                // leaves composition, is rethrown rather than shown as an analysis
                                // failure.
                                if (e is CancellationException) throw e
                                message.value = context.getString(R.string.lnk_analyze_fail, e.message ?: "")
                            }
                            // Reached after success or after a caught failure, but not after a
                            // rethrown cancellation.
                            busy.value = false
                        }
                    },
                    enabled = !busy.value,
                ) {
                    // rep is read at composition time. While analysis runs the report is null, so
                    // the label shows analyze rather than re-analyze.
                    Text(
                        if (rep == null) context.getString(R.string.lnk_b_analyze)
                        else context.getString(R.string.lnk_b_reanalyze),
                    )
                }
                if (rep != null) {
                    // Export is offered only once a report exists, and it uses the report captured
                    // at composition.
                    SOutlinedButton(
                        onClick = { scope.launch { exportReport(context, rep, message) } },
                        enabled = !busy.value,
                    ) { Text(context.getString(R.string.lnk_b_export)) }
                }
                // The message is shown only when it is not empty.
                if (message.value.isNotEmpty()) {
                    Text(message.value, style = MaterialTheme.typography.bodySmall)
                }
                STextButton(onClick = onBack) { Text(context.getString(R.string.lnk_back)) }
            }
        }

        if (rep != null) {
            item {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // When the report carries an error, the error text is shown instead of the
                    // phone and NAS counts.
                    Text(
                        rep.error ?: context.getString(R.string.lnk_analyzed, rep.phoneCount, rep.nasCount),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // The all-clear line appears only when there is no error and the report says
                    // it is clean.
                    if (rep.error == null && rep.isClean) {
                        Text(context.getString(R.string.lnk_all_ok), style = MaterialTheme.typography.titleMedium)
                    }
                }
            }
            // Each category section appears only when its list is not empty. Linking files acts on
            // the whole list with no review step.
            if (rep.found.isNotEmpty()) item {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(context.getString(R.string.lnk_s_found, rep.found.size), style = MaterialTheme.typography.titleMedium)
                    Text(context.getString(R.string.lnk_d_found), style = MaterialTheme.typography.bodySmall)
                    SButton(
                        onClick = { scope.launch { linkFiles(context, rep, report, message) } },
                        enabled = !busy.value,
                    ) { Text(context.getString(R.string.lnk_b_link_files, rep.found.size)) }
                }
            }
            // Linking versions also runs directly on every relink entry, without a selection.
            if (rep.relink.isNotEmpty()) item {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(context.getString(R.string.lnk_s_relink, rep.relink.size), style = MaterialTheme.typography.titleMedium)
                    Text(context.getString(R.string.lnk_d_relink), style = MaterialTheme.typography.bodySmall)
                    SButton(
                        onClick = { scope.launch { linkVersions(context, rep, report, message) } },
                        enabled = !busy.value,
                    ) { Text(context.getString(R.string.lnk_b_link_versions, rep.relink.size)) }
                }
            }
            // Opens the review with an empty selection, so nothing chosen in an earlier review
            // carries over.
            if (rep.missing.isNotEmpty()) item {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(context.getString(R.string.lnk_s_missing, rep.missing.size), style = MaterialTheme.typography.titleMedium)
                    Text(context.getString(R.string.lnk_d_missing), style = MaterialTheme.typography.bodySmall)
                    SButton(
                        onClick = { selection.value = emptySet(); review.value = Review.MISSING },
                        enabled = !busy.value,
                    ) { Text(context.getString(R.string.lnk_b_review, rep.missing.size)) }
                }
            }
            if (rep.reducedOnly.isNotEmpty()) item {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Counts reduced-only items that have a trash entry. The description shows
                    // this number, and the grid uses the same test for its per-entry flag.
                    val trashed = rep.reducedOnly.count { it.trash != null }
                    Text(
                        context.getString(R.string.lnk_s_reduced, rep.reducedOnly.size),
                        style = MaterialTheme.typography.titleMedium,
                        color = MaterialTheme.colorScheme.error,
                    )
                    Text(context.getString(R.string.lnk_d_reduced, trashed), style = MaterialTheme.typography.bodySmall)
                    SButton(
                        onClick = { selection.value = emptySet(); review.value = Review.REDUCED_ONLY },
                        enabled = !busy.value,
                    ) { Text(context.getString(R.string.lnk_b_review, rep.reducedOnly.size)) }
                }
            }
            // Orphans follow the same review flow. Deletion happens only from the grid, through
            // orphanDeleter.
            if (rep.orphans.isNotEmpty()) item {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(context.getString(R.string.lnk_s_orphans, rep.orphans.size), style = MaterialTheme.typography.titleMedium)
                    Text(context.getString(R.string.lnk_d_orphans), style = MaterialTheme.typography.bodySmall)
                    SButton(
                        onClick = { selection.value = emptySet(); review.value = Review.ORPHANS },
                        enabled = !busy.value,
                    ) { Text(context.getString(R.string.lnk_b_review, rep.orphans.size)) }
                }
            }
        }
    }
}
