/*
 * Immutable record of a folder path, its depth and whether it has children.
 */
package com.example.photosynthesis

internal class FolderNode(val path: String, val depth: Int, val hasChildren: Boolean)
