/*
 * One folder's rule, plus a check of which devices its push reaches.
 */
package com.example.photosynthesis

class FolderRule(
    val folder: String,
    val mode: String,
    val maxSide: Int,
    val since: Long,
    val push: Boolean = false,
    val targets: String = "*"
) {
    /**
     * Needs push; "*" matches every device, otherwise the device must equal an untrimmed entry in
     * the comma list.
     */
    fun reaches(device: String): Boolean {
        if (!push) return false
        if (targets == "*") return true
        return targets.split(',').any { it == device }
    }
}
