/*
 * Click handler for a folder group. The toggle state captured at construction decides whether
 * every path under the node is removed or added, and the result is written to the UI state and the
 * settings.
 */
package com.example.photosynthesis

import androidx.compose.runtime.MutableState
import androidx.compose.ui.state.ToggleableState

// Toggle grupowy: pełne zaznaczenie -> deep-deselect; w przeciwnym razie deep-select
internal class FolderGroupToggle(
    private val state: ToggleableState,
    private val under: List<String>,
    private val settings: AppSettings,
    private val selectedFolders: MutableState<Set<String>>
) : () -> Unit {
    override fun invoke() {
        // Only On deselects; Off and Indeterminate both select all.
        val next = if (state == ToggleableState.On) selectedFolders.value - under.toSet()  // deep-deselect
        else selectedFolders.value + under                                                      // deep-select
        selectedFolders.value = next
        settings.folders = next
    }
}
