/*
 * Drives the Compose setup wizard end to end against a local server, first over HTTP and then over
 * HTTPS. Text fields are filled by matching their label text, clicks try to scroll the node into
 * view first, and waits poll for up to 15 s until a message appears. The test checks several
 * things in turn. A wrong password shows the 401 message and leaves passwordValidated false, and
 * the right one sets it. Approving the certificate prompt stores a fingerprint. Finishing the
 * wizard saves the last URL, user and password.
 */
package com.example.photosynthesis

import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The first-run wizard against the NAS stand-in (stubs/nas.sh). */
@RunWith(AndroidJUnit4::class)
class WizardTest {
    private val compose = createComposeRule()
    /**
     * Only host is the JUnit rule and compose is reached through it. Properties initialise
     * top-down, so compose exists before hostedBy receives it.
     */
    @get:Rule val host = hostedBy(compose)
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        // Unlike WidgetTest, runWork keeps its default here.
        SchedTestEnv.initWorkManager(context)
    }

    private fun str(id: Int) = AppLocale.str(context, id)

    /**
     * performTextReplacement replaces the whole field, so typing the password again at the retry
     * overwrites "wrong" instead of appending.
     */
    private fun type(label: Int, text: String) =
        compose.onNode(hasSetTextAction() and hasText(context.getString(label))).performTextReplacement(text)

    private fun click(text: String) {
        val node = compose.onNodeWithText(text)
        // runCatching drops the error for nodes outside any scrollable container, and the click
        // still runs.
        runCatching { node.performScrollTo() } // only the step's own content scrolls
        node.performClick()
    }

    /**
     * The match is by substring, so a message with extra detail still counts. waitUntil throws
     * once 15000 ms pass.
     */
    private fun waitFor(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun runsThroughWithTheStandInRefusingAWrongPasswordAndTrustingItsCertificate() {
        var finished = false
        compose.setContent { SetupWizard(onFinish = { finished = true }) }
        click(context.getString(R.string.w_next))

        // Step 1: the stand-in over HTTP, first with a wrong password.
        type(R.string.w1_url, "http://127.0.0.1:18080/photos/")
        type(R.string.w1_user, "phosy")
        type(R.string.w1_password, "wrong")
        click(context.getString(R.string.w1_test))
        waitFor(str(R.string.eng_test_401))
        // This is read right after the 401 text shows, so the flag must still be false at that
        // moment.
        assertFalse(AppSettings(context).passwordValidated)

        type(R.string.w1_password, "phosy-pass")
        click(context.getString(R.string.w1_test))
        waitFor(str(R.string.eng_test_ok))
        // Written just after the message, off the main thread.
        compose.waitIdleUntil(5_000) { AppSettings(context).passwordValidated }

        // The same NAS over HTTPS: its self-signed certificate is shown, trusted, then accepted.
        type(R.string.w1_url, "https://127.0.0.1:18443/photos/")
        click(context.getString(R.string.w1_test))
        waitFor(context.getString(R.string.s_cert_title))
        compose.onNodeWithText(context.getString(R.string.s_approve)).performClick()
        // This is asserted straight after the approve click, with no wait.
        assertTrue(AppSettings(context).trustedCertSha256.isNotEmpty())
        // The same URL is tested again after approval and must now reach the OK message.
        click(context.getString(R.string.w1_test))
        waitFor(str(R.string.eng_test_ok))

        // Steps 2 to 4, then finish without an immediate sync.
        repeat(4) { click(context.getString(R.string.w_next)) }
        click(context.getString(R.string.w5_home))
        assertTrue(finished)
        val settings = AppSettings(context)
        assertTrue(settings.wizardDone)
        // The HTTPS URL replaced the HTTP one in the same field, so only the later value is saved.
        assertEquals("https://127.0.0.1:18443/photos/", settings.baseUrl)
        assertEquals("phosy", settings.user)
        assertEquals("phosy-pass", settings.password)
    }
}
