package com.example.photosynthesis

/**
 * certFingerprint and certInfo default to null when no certificate details are given.
 */
class TestResult(
    val ok: Boolean,
    val message: String,
    val certFingerprint: String? = null,
    val certInfo: String? = null
)
