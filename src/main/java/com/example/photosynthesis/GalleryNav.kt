/*
 * Process-wide volatile holders, readable across threads: a pending NAS string and the verify and
 * review flags.
 */
package com.example.photosynthesis

object GalleryNav {
    @Volatile var pendingNas: String? = null
    @Volatile var pendingVerify: Boolean = false
    @Volatile var pendingReview: Boolean = false
}
