/*
 * Pings the primary NAS address and, if one is entered, the secondary on the IO dispatcher, then
 * resolves the link and checks the connection. The results go into the Compose state holders that
 * are passed in: the label for the active address, the status dot, and a test summary. The testing
 * flag is cleared after all of them are written.
 */
package com.example.photosynthesis

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Tests both NAS addresses plus the active connection and reports
 *  the outcome through the given state holders. */
suspend fun runNasConnectionTest(
    context: Context,
    nasSettings: AppSettings,
    url2: MutableState<String>,
    activeLabel: MutableState<String>,
    dotState: MutableIntState,
    dotText: MutableState<String>,
    testMsg: MutableState<String>,
    testing: MutableState<Boolean>,
) {
    // Probe both NAS addresses
    val ok1 = withContext(Dispatchers.IO) {
        NasLink.ping(nasSettings.baseUrl)
    }
    // ok2 stays null when no secondary URL is entered, and its line is then left out of the
    // message.
    val ok2 = if (url2.value.isNotBlank()) withContext(Dispatchers.IO) {
        NasLink.ping(url2.value)
    } else null
    NasLink.resolve(context)
    // Secondary is reported only when it is selected and its saved URL is non-blank; otherwise
    // primary.
    activeLabel.value = context.getString(
        if (nasSettings.activeNas == 2 && nasSettings.baseUrl2.isNotBlank())
            R.string.ui_addr_secondary else R.string.ui_addr_primary
    )
    val s = try {
        NasLink.checkConnection(context)
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation is not shown as a connection error.
        throw e
    } catch (e: Exception) {
        // Code 2 marks the error state; the unreachable text is used when the exception has no
        // message.
        2 to context.getString(R.string.s_dot_error, e.message ?: context.getString(R.string.s_nas_unreachable))
    }
    dotState.intValue = s.first
    dotText.value = s.second
    // Example: primary responds and no secondary is entered, so the message has two lines, the
    // primary result and the note.
    testMsg.value = context.getString(R.string.ui_test_primary,
        context.getString(if (ok1) R.string.ui_responds else R.string.ui_no_response)) +
        (ok2?.let { "\n" + context.getString(R.string.ui_test_secondary,
            context.getString(if (it) R.string.ui_responds else R.string.ui_no_response)) } ?: "") +
        "\n" + context.getString(R.string.ui_test_note)
    testing.value = false
}
