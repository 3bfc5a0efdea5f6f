package com.example.photosynthesis

/**
 * certFingerprint and certInfo default to null when no certificate details are given.
 */
class TestResult(
    val ok: Boolean,
    val message: String,
    val certFingerprint: String? = null,
    val certInfo: String? = null
) {
    /** The server's certificate was read but is not trusted: the wizard offers to pin it. */
    val needsCert: Boolean get() = certFingerprint != null
    val fingerprint: String get() = certFingerprint ?: ""
}
