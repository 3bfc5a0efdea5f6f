package com.example.photosynthesis

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

private fun advanceStep(settings: AppSettings, step: MutableIntState, level: MutableIntState) {
    // The level is saved only when leaving step 3, and the check must run before the increment
    // below, since it reads the step being left.
    if (currentStep(step) == 3) settings.syncLevel = levelOf(level)
    setCurrentStep(step, currentStep(step) + 1) }

@Composable
private fun RowScope.NextLabel(context: Context) {
    Text(context.getString(R.string.w_next)) }

/**
 * Differs from finishWithSync only in startSync.
 */
private fun finishWithoutSync(settings: AppSettings, context: Context, onFinish: () -> Unit) { finishSetup(settings, context, onFinish, startSync = false) }

@Composable
private fun RowScope.HomeLabel(context: Context) {
    Text(context.getString(R.string.w5_home)) }

private fun finishWithSync(settings: AppSettings, context: Context, onFinish: () -> Unit) { finishSetup(settings, context, onFinish, startSync = true) }

@Composable
private fun RowScope.SyncLabel(context: Context) {
    Text(context.getString(R.string.w5_sync)) }

private fun clearCertPrompt(certPrompt: MutableState<TestResult?>) { setCertPrompt(certPrompt, null) }

@Composable
private fun CertTitle(context: Context) {
    Text(context.getString(R.string.s_cert_title)) }

@Composable
private fun CertBody(prompt: TestResult, context: Context) {
    // A missing cert info or fingerprint prints as empty rather than "null", so the blank-line
    // layout stays intact.
    Text(buildString {
        append((prompt.message))
        append("\n\n"); append(prompt.certInfo ?: "")
        append("\n\n"); append(context.getString(R.string.s_cert_fp))
        append("\n"); append(Http.formatFingerprint(prompt.certFingerprint ?: ""))
        append("\n\n"); append(context.getString(R.string.s_cert_compare))
    }) }

@Composable
private fun ApproveButton(settings: AppSettings, prompt: TestResult, context: Context, certPrompt: MutableState<TestResult?>, testMessage: MutableState<String>, testOk: MutableState<Boolean>) {
    // Approving pins the prompt's fingerprint as the trusted certificate (empty if absent), closes
    // the dialog and marks the test as passed.
    TextButton(onClick = {
        settings.trustedCertSha256 = prompt.certFingerprint ?: ""
        setCertPrompt(certPrompt, null)
        setTestMessage(testMessage, context.getString(R.string.s_cert_approved))
        setTestOk(testOk, true)
    }) { Text(context.getString(R.string.s_approve)) } }

@Composable
private fun RefuseButton(certPrompt: MutableState<TestResult?>, context: Context) {
    // Refusing only closes the dialog; the pinned fingerprint and the test result stay as they
    // were.
    TextButton(onClick = { setCertPrompt(certPrompt, null) }) { Text(context.getString(R.string.s_refuse)) } }

private fun hideHelp(showHelp: MutableState<Boolean>) {
    setShowHelp(showHelp, false) }

@Composable
private fun HelpTitle(context: Context) {
    Text(context.getString(R.string.w1_help_title)) }

@Composable
private fun CloseHelpButton(showHelp: MutableState<Boolean>, context: Context) {
    TextButton(onClick = { setShowHelp(showHelp, false) }) { Text(context.getString(R.string.gal_close)) } }
