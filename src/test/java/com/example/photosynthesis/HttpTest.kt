/*
 * Checks the certificate pinning of Http against the test NAS over HTTPS. putText returning
 * non-null counts as a refused write. Both an empty pin and a wrong pin must refuse, while the
 * fingerprint probed from the server itself must let the write and a read-back succeed. The pin
 * and the written file are cleared even if an assertion fails.
 */
package com.example.photosynthesis

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

/** The stand-in's self-signed HTTPS certificate is accepted only once its fingerprint is pinned. */
@RunWith(AndroidJUnit4::class)
class HttpTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun selfSignedNasPassesOnlyWithThePinnedFingerprint() = runBlocking {
        SchedTestEnv.pointAtNas(context)
        val s = AppSettings(context)
        s.baseUrl = "https://127.0.0.1:18443/photos/"
        s.deviceName = "Pixel"
        s.nasUserDir = "https-test"
        val name = "https-${System.nanoTime()}.json"
        try {
            // With no fingerprint pinned the self-signed server is refused, so putText returns a
            // non-null result.
            assertNotNull(TrashEngine.putText(context, "_rules", name, "{}"))
            s.trustedCertSha256 = "00".repeat(32)
            assertNotNull(TrashEngine.putText(context, "_rules", name, "{}"))

            // A hex SHA-256 fingerprint is 64 characters, and the first line of info is the
            // certificate's subject.
            val (fingerprint, info) = Http.probeCertificate(context, "127.0.0.1", 18443)!!
            assertEquals(64, fingerprint.length)
            assertEquals("CN=phosy-nas", info.lines().first())
            s.trustedCertSha256 = fingerprint
            // Null means the write succeeded once the probed fingerprint is pinned, and the
            // read-back returns the same text.
            assertNull(TrashEngine.putText(context, "_rules", name, "{}"))
            assertEquals("{}", TrashEngine.getText(context, "_rules", name))
        } finally {
            // The pin lives in the shared settings, so it is reset here to keep it from affecting
            // later tests.
            s.trustedCertSha256 = ""
            File(SchedTestEnv.share, "_System/_rules/$name").delete()
        }
    }
}
