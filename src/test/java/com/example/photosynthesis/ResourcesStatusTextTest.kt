/*
 * Builds each status text from its resource with its arguments filled in and passes it to the
 * reader that recognises that kind of status. Near misses are checked too: a "done" text with a
 * count is not quiet, a 404 text is not a rare NAS error, and a failed download is not a restored
 * original. The 401 text gets "NAS: " in front, so that reader must accept the message after a
 * prefix.
 */
package com.example.photosynthesis

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** The code tells a status by the start of its text: each text must start as its reader expects. */
@RunWith(AndroidJUnit4::class)
class ResourcesStatusTextTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * The texts come from AppLocale.str, the same helper the readers receive a context for, with
     * the format arguments filled in.
     */
    private fun str(id: Int, vararg args: Any) = AppLocale.str(context, id, *args)

    @Test
    fun statusTextsAreToldApartByTheirReaders() {
        assertTrue(NasLink.isWaiting(context, str(R.string.eng_waiting_msg_both)))
        assertTrue(NasLink.isWaiting(context, str(R.string.eng_waiting_msg)))
        assertTrue(NasLink.isPaused(context, str(R.string.eng_paused_since, "10:00")))
        assertTrue(SyncEngine.isPostponedOrPaused(context, str(R.string.eng_postponed_power, "hot")))
        assertTrue(SyncEngine.isPostponedOrPaused(context, str(R.string.eng_paused_until, "12:00")))
        assertTrue(SyncEngine.isQuiet(context, str(R.string.eng_nothing_new)))
        assertFalse(SyncEngine.isQuiet(context, str(R.string.eng_done, 3)))
        assertTrue(NasLink.isRareNasError(context, "NAS: " + str(R.string.eng_test_401)))
        assertFalse(NasLink.isRareNasError(context, str(R.string.eng_test_404)))
        assertTrue(SyncEngine.isOriginalRestored(context, str(R.string.eng_dl_restored, "a.jpg")))
        assertFalse(SyncEngine.isOriginalRestored(context, str(R.string.eng_dl_failed, "timeout")))
    }
}
