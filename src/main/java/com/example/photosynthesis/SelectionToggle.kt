package com.example.photosynthesis

import androidx.compose.runtime.MutableState

/**
 * Used as a no-arg callback that toggles this item's id in the selection.
 */
internal class SelectionToggle(private val item: MediaItem, private val selected: MutableState<Set<Long>>) : () -> Unit {
    override operator fun invoke() {
                            selected.toggle(item.id)
                        }
}

/** Adds the id to the selection, or removes it when it is already there. */
internal fun <T> MutableState<Set<T>>.toggle(id: T) {
    value = if (id in value) value - id else value + id
}
