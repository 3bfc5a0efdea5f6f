/*
 * Opens the viewer on all visible items, starting at the tapped one.
 */
package com.example.photosynthesis

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class ViewerOpener(private val visible: List<MediaItem>, private val item: MediaItem, private val viewerList: MutableState<List<ViewerItem>?>, private val viewerStart: MutableIntState) : () -> Unit {
    override operator fun invoke() {
                                viewerList.value = visible.map { ViewerItem(it.name, it.isVideo, it, null) }
                                // indexOf returns -1 when the item is not in visible, so coercing
                                // starts the viewer at 0.
                                viewerStart.intValue = visible.indexOf(item).coerceAtLeast(0)
                            }
}
