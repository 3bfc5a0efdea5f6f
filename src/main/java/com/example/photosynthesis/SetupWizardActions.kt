/*
 * Provides the setup wizard's step advance, its two ways of finishing, and its
 * certificate-approval and help dialogs. Dialogs show or hide through Compose state objects passed
 * in by the caller, so clearing that state closes them. Both finish paths go through finishSetup,
 * which saves the done flag and schedules sync before calling onFinish.
 */
package com.example.photosynthesis

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * The level chosen on step 3 is saved only when leaving that step; for example, at step 3 with
 * level 2, syncLevel becomes 2 and step becomes 4, while other steps only increment.
 */
internal fun advanceStep(settings: AppSettings, step: MutableIntState, level: MutableIntState) {
    if (step.intValue == 3) settings.syncLevel = level.intValue
    step.intValue++ }

@Composable
internal fun RowScope.NextLabel(context: Context) {
    Text(context.getString(R.string.w_next)) }

/**
 * Finishes without an immediate sync, though background sync is still scheduled.
 */
internal fun finishWithoutSync(settings: AppSettings, context: Context, onFinish: () -> Unit) { finishSetup(settings, context, onFinish, startSync = false) }

@Composable
internal fun RowScope.HomeLabel(context: Context) {
    Text(context.getString(R.string.w5_home)) }

internal fun finishWithSync(settings: AppSettings, context: Context, onFinish: () -> Unit) { finishSetup(settings, context, onFinish, startSync = true) }

@Composable
internal fun RowScope.SyncLabel(context: Context) {
    Text(context.getString(R.string.w5_sync)) }

internal fun clearCertPrompt(certPrompt: MutableState<TestResult?>) { certPrompt.value = null }

@Composable
internal fun CertTitle(context: Context) {
    Text(context.getString(R.string.s_cert_title)) }

@Composable
internal fun CertBody(prompt: TestResult, context: Context) {
    // A missing certInfo or fingerprint becomes an empty string rather than failing, and blank
    // lines separate the message, details, fingerprint label, fingerprint and compare hint.
    Text(buildString {
        append(prompt.message)
        append("\n\n"); append(prompt.certInfo ?: "")
        append("\n\n"); append(context.getString(R.string.s_cert_fp))
        append("\n"); append(Http.formatFingerprint(prompt.certFingerprint ?: ""))
        append("\n\n"); append(context.getString(R.string.s_cert_compare))
    }) }

@Composable
internal fun ApproveButton(settings: AppSettings, prompt: TestResult, context: Context, certPrompt: MutableState<TestResult?>, testMessage: MutableState<String>, testOk: MutableState<Boolean>) {
    // Approving saves the fingerprint (empty if absent) as the trusted certificate, closes the
    // prompt, and reports success through testMessage and testOk.
    TextButton(onClick = {
        settings.trustedCertSha256 = prompt.certFingerprint ?: ""
        certPrompt.value = null
        testMessage.value = context.getString(R.string.s_cert_approved)
        testOk.value = true
    }) { Text(context.getString(R.string.s_approve)) } }

@Composable
internal fun RefuseButton(certPrompt: MutableState<TestResult?>, context: Context) {
    // Refusing only closes the prompt, leaving settings and test state unchanged.
    TextButton(onClick = { certPrompt.value = null }) { Text(context.getString(R.string.s_refuse)) } }

internal fun hideHelp(showHelp: MutableState<Boolean>) {
    showHelp.value = false }

@Composable
internal fun HelpTitle(context: Context) {
    Text(context.getString(R.string.w1_help_title)) }

@Composable
internal fun CloseHelpButton(showHelp: MutableState<Boolean>, context: Context) {
    TextButton(onClick = { showHelp.value = false }) { Text(context.getString(R.string.gal_close)) } }

/** Marks the wizard done, schedules background sync, optionally starts one now, then leaves. */
private fun finishSetup(settings: AppSettings, context: Context, onFinish: () -> Unit, startSync: Boolean) {
    // The wizard is marked done before onFinish runs, and syncNow runs only when startSync is
    // true.
    settings.wizardDone = true
    SyncEngine.schedule(context)
    if (startSync) SyncEngine.syncNow(context)
    onFinish()
}
