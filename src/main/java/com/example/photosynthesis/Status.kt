/*
 * Defines six string status constants as compile-time constants, and each value equals its own
 * name.
 */
package com.example.photosynthesis

object Status {
    const val NAS_REDUCE = "NAS_REDUCE"
    const val NAS_READY = "NAS_READY"
    const val NAS_DELETE = "NAS_DELETE"
    const val LOCAL_ONLY = "LOCAL_ONLY"
    const val NAS_TRASHED = "NAS_TRASHED"
    const val SHARED = "SHARED"
}
