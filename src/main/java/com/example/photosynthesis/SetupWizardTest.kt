package com.example.photosynthesis

import android.content.Context
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun runSetupWizardTest(
    settings: AppSettings,
    context: Context,
    passwordState: MutableState<String>,
    baseUrlState: MutableState<String>,
    userState: MutableState<String>,
    testOkState: MutableState<Boolean>,
    testMessageState: MutableState<String>,
    certPromptState: MutableState<TestResult?>,
    testingState: MutableState<Boolean>
) {
    // An empty field falls back to the stored password, so an untouched field still tests.
    val password = passwordState.value.ifEmpty { settings.password }
    val serverUrl = baseUrlState.value
    val apiUser = userState.value
    // The network calls run on the IO dispatcher, off the caller's (main) thread.
    val result = withContext(Dispatchers.IO) { SyncEngine.testConnection(serverUrl, apiUser, password, context) }
    testOkState.value = result.ok
    testMessageState.value = result.message
    // Only a passing test with a non-empty password marks the password validated.
    if (result.ok && password.isNotEmpty()) {
        settings.passwordValidated = true
    }
    // Any returned fingerprint opens the certificate prompt.
    if (result.certFingerprint != null) {
        certPromptState.value = result
    }

    try {
        val (mode, msg) = withContext(Dispatchers.IO) { NasLink.checkConnection(context) }
        settings.setNasState(mode, msg)
        WidgetState.refresh(context, mode != 0)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Probe liefert kein Ergebnis – kein State-Update.
    }

    testingState.value = false
}
