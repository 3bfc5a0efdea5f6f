/*
 * Click handler that expands or collapses one node by adding or removing its path in the set of
 * expanded nodes.
 */
package com.example.photosynthesis

import androidx.compose.runtime.MutableState

// Toggle rozwinięcia konkretnego węzła
internal class FolderNodeToggle(
    private val node: FolderNode,
    private val expandedNodes: MutableState<Set<String>>
) : () -> Unit {
    override fun invoke() {
        expandedNodes.value = if (node.path in expandedNodes.value) expandedNodes.value - node.path
        else expandedNodes.value + node.path
    }
}
