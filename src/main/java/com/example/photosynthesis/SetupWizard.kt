/*
 * Runs a six-screen first-run setup flow in Compose: a saveable step index picks which screen body
 * renders inside a scrolling column, and shared back, next and finish controls sit below it. Most
 * field edits are written straight to AppSettings as they happen, so leaving early through skip,
 * or back on the first screen, keeps whatever was already entered. The NAS screen's state holders
 * are passed whole to runSetupWizardTest and to the certificate dialog helpers, so those helpers
 * can update this screen from outside it. The folder list loads only on step 2 once media
 * permission is granted.
 */
package com.example.photosynthesis

import android.content.Context
import android.os.PowerManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.roundToInt

/**
 * Index of the final screen. Steps run 0..5, which gives six screens; that is why the header and
 * progress bar use the literal 6.
 */
private const val LAST_STEP = 5

/**
 * First-run wizard: one focused question per step.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SetupWizard(onFinish: () -> Unit) {
    val context = LocalContext.current
    val settings = remember { AppSettings(context) }
    val scope = rememberCoroutineScope()

    // Only the step index uses rememberSaveable. The other fields use plain remember, so on
    // recreation they are re-read from settings, or reset to empty in the case of the password.
    // The holder itself is kept alongside the delegated var because WizardBackButton and
    // advanceStep take the holder.
    val stepState = rememberSaveable { mutableIntStateOf(0) }
    var step by stepState

    // Permission state.
    var permissionOk by remember { mutableStateOf(SyncEngine.hasMediaPermission(context)) }
    // Local network access, when required, is asked for in the same launcher as the media permission.
    val wizardPermissions = remember {
        // Computed once. When LocalNet.required is true, its permission is appended to the media
        // permissions so a single system request covers both.
        if (LocalNet.required(context)) {
            SyncEngine.mediaPermissions() + LocalNet.PERM
        } else SyncEngine.mediaPermissions()
    }
    // permissionOk becomes true only if every permission in this request was granted and the media
    // check still passes. If media is granted but the local network permission is denied,
    // permissionOk stays false.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { grants -> permissionOk = grants.values.all { it } && SyncEngine.hasMediaPermission(context) }

    // NAS fields.
    val baseUrlState = remember { mutableStateOf(settings.baseUrl) }
    var baseUrl by baseUrlState
    val userState = remember { mutableStateOf(settings.user) }
    var user by userState
    // Starts empty rather than from settings, so a stored password is never shown back. When
    // testOk is true and this field is empty, the label switches to the "saved" text instead.
    val passwordState = remember { mutableStateOf("") }
    var password by passwordState
    var showPassword by remember { mutableStateOf(false) }
    val testingState = remember { mutableStateOf(false) }
    var testing by testingState
    // Starts true only if an earlier test validated the password and a non-blank user is stored; a
    // blank user forces a new test.
    val testOkState = remember { mutableStateOf(settings.passwordValidated && settings.user.isNotBlank()) }
    var testOk by testOkState
    val testMessageState = remember { mutableStateOf("") }
    var testMessage by testMessageState
    // A non-null TestResult here shows the certificate dialog at the end of this composable; null
    // hides it.
    val certPrompt = remember { mutableStateOf<TestResult?>(null) }
    val showHelpState = remember { mutableStateOf(false) }
    var showHelp by showHelpState

    // Folders.
    var deviceName by remember { mutableStateOf(settings.deviceName) }
    var folders by remember { mutableStateOf(settings.folders) }
    var available by remember { mutableStateOf<List<String>>(emptyList()) }
    // Keyed on both step and permissionOk, so the list loads on entering step 2 and loads again if
    // permission is granted while on step 2. The query runs on the IO dispatcher. When the
    // condition is false, available keeps its previous value.
    LaunchedEffect(step, permissionOk) {
        if (step == 2 && permissionOk) {
            available = withContext(Dispatchers.IO) { SyncEngine.listFolders(context) }
        }
    }

    // A stored level of 0 is replaced by 1 as the starting slider value; any other stored level is
    // used as is.
    val levelState = remember { mutableIntStateOf(if (settings.syncLevel == 0) 1 else settings.syncLevel) }
    var level by levelState
    // getSystemService may return null. The null fallback below counts the app as not exempt from
    // battery optimisation, which shows the fix button on step 3.
    val powerManager = remember { context.getSystemService(PowerManager::class.java) }
    var ignoringBattery by remember {
        mutableStateOf(powerManager?.isIgnoringBatteryOptimizations(context.packageName) ?: false)
    }
    // Re-reads the exemption each time the step changes, so a change made in the system screen
    // opened from step 3 shows up after moving between steps.
    LaunchedEffect(step) {
        ignoringBattery = powerManager?.isIgnoringBatteryOptimizations(context.packageName) ?: false
    }
    val geek = remember { mutableStateOf(settings.uiGeek) }

    // System back moves one step back. On step 0 it marks the wizard done and finishes, the same
    // as Skip.
    BackHandler {
        if (step > 0) {
            step -= 1
        } else {
            settings.wizardDone = true
            onFinish()
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .padding(16.dp),
    ) {
        // Progress + skip.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // step + 1 gives one-based numbering, for example step 2 shows as 3 of 6.
            Text(context.getString(R.string.w_step_of, step + 1, 6),
                style = MaterialTheme.typography.labelLarge, modifier = Modifier.weight(1f))
            if (step < LAST_STEP) {
                TextButton(onClick = {
                    settings.wizardDone = true
                    onFinish()
                }) { Text(context.getString(R.string.w_skip)) }
            }
        }
        // For example, step 0 gives 1/6 ≈ 0.17 and step 5 gives 1.0.
        LinearProgressIndicator(progress = (step + 1) / 6f, modifier = Modifier.fillMaxWidth())
        Spacer(Modifier.height(8.dp))

        // The mascot reacts to the NAS test and to the current step.
        val nasWaiting = step == 1 && !testOk && !testing && testMessage.isNotEmpty()
        // nasWaiting means a test has ended without success: on step 1, a message is present, no
        // test is running and testOk is false. nasRareError narrows that case to messages NasLink
        // classifies as rare.
        val nasRareError = nasWaiting && NasLink.isRareNasError(context, testMessage)
        // Order matters: success wins, then a rare error, then the waiting line, and otherwise the
        // per-step line. Example: step 1, a failed test, and a message that is not rare gives
        // w_say_nas_wait.
        val sayRes = when {
            step == 1 && testOk -> R.string.w_say_nas_ok
            nasRareError -> R.string.w_say_nas_err
            nasWaiting -> R.string.w_say_nas_wait
            else -> listOf(
                R.string.w_say_0, R.string.w_say_1, R.string.w_say_2,
                R.string.w_say_3, R.string.w_say_4, R.string.w_say_5
            )[step.coerceIn(0, LAST_STEP)]
        }
        // Checks run in priority order. During a test on step 1, WORKING wins because testing is
        // checked before testOk. Step 2, and step 1 before any test, both fall through to PAUSED.
        val mood = when {
            nasRareError -> PhosysMood.ERROR
            nasWaiting -> PhosysMood.IMPATIENT
            testing -> PhosysMood.WORKING
            step == 1 && testOk -> PhosysMood.HAPPY
            step == 3 -> PhosysMood.WORKING
            step != 1 && step != 2 -> PhosysMood.HAPPY
            else -> PhosysMood.PAUSED
        }
        PhosysSays(mood, context.getString(sayRes))
        Spacer(Modifier.height(8.dp))

        // weight(1f) gives the step body all the height left between the header and the navigation
        // row; the body scrolls when its content is taller.
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            when (step) {
                0 -> { // Welcome + the important understanding.
                    Text("🌐 " + "Langue · Language", style = MaterialTheme.typography.labelLarge)
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        // A chip shows as selected when its tag matches the stored language.
                        // Tapping it stores the tag and applies it at once.
                        Languages.all.forEach { (tag, label) ->
                            FilterChip(
                                selected = settings.language == tag,
                                onClick = {
                                    settings.language = tag
                                    Languages.apply(context, tag)
                                },
                                label = { Text(label) },
                            )
                        }
                    }
                    Text(context.getString(R.string.w0_title), style = MaterialTheme.typography.headlineMedium)
                    Text(context.getString(R.string.w0_intro))
                    Text(context.getString(R.string.w0_why), style = MaterialTheme.typography.bodySmall)
                    if (LocalNet.required(context)) {
                        Text(context.getString(R.string.w0_localnet), style = MaterialTheme.typography.bodySmall)
                    }
                    if (permissionOk) {
                        Text(context.getString(R.string.w0_ok), color = MaterialTheme.colorScheme.primary,
                            fontWeight = FontWeight.Medium)
                    } else {
                        // Gets the same launcher and permission array that step 2 uses.
                        PermissionStep(context, permissionLauncher, wizardPermissions)
                        Text(context.getString(R.string.w0_later),
                            style = MaterialTheme.typography.bodySmall)
                    }
                }
                1 -> { // NAS connection.
                    Text(context.getString(R.string.w1_title), style = MaterialTheme.typography.headlineMedium)
                    Text(context.getString(R.string.w1_intro))
                    OutlinedButton(onClick = { showHelp = true }, modifier = Modifier.fillMaxWidth()) {
                        Text(context.getString(R.string.w1_help))
                    }
                    // Every edit to the URL or the user is saved immediately and clears testOk, so
                    // an earlier success is not shown for changed details. Unlike the password
                    // field, these edits leave passwordValidated untouched.
                    OutlinedTextField(baseUrl, {
                        baseUrl = it
                        settings.baseUrl = it
                        testOk = false
                    }, Modifier.fillMaxWidth(), label = { Text(context.getString(R.string.w1_url)) },
                        singleLine = true)
                    OutlinedTextField(user, {
                        user = it
                        settings.user = it
                        testOk = false
                    }, Modifier.fillMaxWidth(),
                        label = { Text(context.getString(R.string.w1_user)) },
                        singleLine = true)
                    // The password is written to settings on every keystroke. Editing it clears
                    // passwordValidated so a stale validation is not kept.
                    OutlinedTextField(password, {
                        password = it
                        settings.password = it
                        settings.passwordValidated = false
                        testOk = false
                    }, Modifier.fillMaxWidth(),
                        label = {
                            Text(context.getString(
                                if (testOk && password.isEmpty()) R.string.w1_password_saved else R.string.w1_password
                            ))
                        },
                        visualTransformation = if (showPassword) VisualTransformation.None else PasswordVisualTransformation(),
                        trailingIcon = {
                            TextButton(onClick = { showPassword = !showPassword }) {
                                Text(context.getString(if (showPassword) R.string.w1_hide else R.string.w1_show))
                            }
                        },
                        singleLine = true)
                    // The button stays disabled while a test runs and while the URL or user is
                    // blank; an empty password is allowed. testing is set before launch so the
                    // button disables on the next frame. The coroutine belongs to this
                    // composition's scope.
                    Button(onClick = {
                        testing = true
                        scope.launch {
                            // testing, testOk, the message, passwordValidated and the certificate
                            // prompt are all updated from the one result.
                            runSetupWizardTest(settings, context, passwordState, baseUrlState, userState,
                                testOkState, testMessageState, certPrompt, testingState)
                        }
                    }, enabled = !testing && baseUrl.isNotBlank() && user.isNotBlank(),
                        modifier = Modifier.fillMaxWidth()) {
                        Text(context.getString(R.string.w1_test))
                    }
                    // The message colour follows testOk: primary after success, error otherwise.
                    if (testMessage.isNotEmpty()) {
                        Text(testMessage,
                            color = if (testOk) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error)
                    }
                    if (testOk) {
                        Text(context.getString(R.string.w1_ok), fontWeight = FontWeight.Medium)
                    }
                }
                2 -> { // Name + the only decision that matters: which folders to synchronise.
                    Text(context.getString(R.string.w2_title), style = MaterialTheme.typography.headlineMedium)
                    Text(context.getString(R.string.w2_intro))
                    // The name is saved on each keystroke. A blank name only shows the error state
                    // and does not block Next here.
                    OutlinedTextField(deviceName, { deviceName = it; settings.deviceName = it },
                        Modifier.fillMaxWidth(),
                        label = { Text(context.getString(R.string.w2_name)) },
                        supportingText = { Text(context.getString(R.string.w2_name_hint)) },
                        isError = deviceName.isBlank(),
                        singleLine = true)

                    Text(context.getString(R.string.w2_folders), style = MaterialTheme.typography.titleMedium)
                    if (!permissionOk) {
                        Text(context.getString(R.string.w2_need_perm),
                            style = MaterialTheme.typography.bodySmall)
                        Button(onClick = { permissionLauncher.launch(wizardPermissions) }) {
                            Text(context.getString(R.string.w2_grant))
                        }
                    } else {
                        Text(context.getString(R.string.w2_folders_hint),
                            style = MaterialTheme.typography.bodySmall)
                        // The folder list is re-sorted on each recomposition. The label trims
                        // slashes, but membership and storage use the untrimmed string.
                        available.sorted().forEach { folder ->
                            Row(verticalAlignment = Alignment.CenterVertically,
                                modifier = Modifier.fillMaxWidth().clickable {
                                    // Tapping the row toggles membership, while the checkbox sets
                                    // membership explicitly from its new value. Both write the
                                    // whole updated collection to settings.
                                    folders = if (folder in folders) folders - folder else folders + folder
                                    settings.folders = folders
                                }) {
                                Checkbox(folder in folders, { on ->
                                    folders = if (on) folders + folder else folders - folder
                                    settings.folders = folders
                                })
                                Text(folder.trim('/'), style = MaterialTheme.typography.bodyMedium)
                            }
                        }
                    }
                }
                3 -> { // Level + ONE battery question, plainly stated.
                    Text(context.getString(R.string.w3_title), style = MaterialTheme.typography.headlineMedium)
                    Text(context.getString(R.string.w3_intro))

                    // Read from settings when this screen composes. It locks level 3 when false.
                    val httpsOk = settings.httpsOk
                    // Set when the user tried to pick the top level without HTTPS.
                    var triedLocked by remember { mutableStateOf(false) }
                    // Clamps the level during composition, so a stored 3 without HTTPS shows as 2
                    // before the slider draws.
                    if (level >= 3 && !httpsOk) level = 2
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        // A range of 0..3 with steps = 2 gives four stops: 0, 1, 2 and 3. Example:
                        // dragging to 2.6 rounds to 3; without HTTPS this sets triedLocked and
                        // keeps the level at 2.
                        Slider(value = level.toFloat(), onValueChange = {
                            val wanted = it.roundToInt()
                            if (wanted >= 3 && !httpsOk) {
                                triedLocked = true
                                level = 2
                            } else {
                                level = wanted
                            }
                        }, valueRange = 0f..3f, steps = 2)
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                            listOf(R.string.s_sync_lvl0_name, R.string.s_sync_lvl1_name, R.string.s_sync_lvl2_name, R.string.s_sync_lvl3_name)
                                .forEachIndexed { index, res ->
                                    val locked = index == 3 && !httpsOk
                                    Text(context.getString(res), modifier = Modifier.weight(1f),
                                        color = if (locked) MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f)
                                        else if (index == level) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                                        style = MaterialTheme.typography.labelSmall, textAlign = when (index) { 0 -> TextAlign.Start; 3 -> TextAlign.End; else -> TextAlign.Center })
                                }
                        }
                        // The else branch covers level 3.
                        Text(context.getString(when (level) {
                            0 -> R.string.s_sync_lvl0
                            1 -> R.string.s_sync_lvl1
                            2 -> R.string.s_sync_lvl2
                            else -> R.string.s_sync_lvl3
                        }), style = MaterialTheme.typography.bodyMedium)
                        // The HTTPS hint turns to the error colour once the user has tried to pick
                        // the locked level.
                        if (!httpsOk) {
                            Text(context.getString(R.string.s_sync_https_needed),
                                color = if (triedLocked) MaterialTheme.colorScheme.error
                                else MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall)
                        }
                    }
                    Text(context.getString(R.string.w3_more),
                        style = MaterialTheme.typography.bodySmall)

                    Text(context.getString(R.string.w3_battery_title), style = MaterialTheme.typography.titleMedium)
                    if (ignoringBattery) {
                        Text(context.getString(R.string.s_bg_ok),
                            style = MaterialTheme.typography.bodySmall)
                    } else {
                        Text(context.getString(R.string.w3_battery),
                            style = MaterialTheme.typography.bodySmall)
                        // Opens the intent built by BatteryHelp. The new exemption state is read
                        // by the step-keyed effect above.
                        OutlinedButton(onClick = {
                            context.startActivity(BatteryHelp.intent(context))
                        }) { Text(context.getString(R.string.w3_fix)) }
                    }
                }
                4 -> { // Expert or guided UI.
                    Text(context.getString(R.string.w4_title), style = MaterialTheme.typography.headlineMedium)
                    Text(context.getString(R.string.w4_intro))
                    listOf(
                        Triple(false, context.getString(R.string.w4_simple), context.getString(R.string.w4_simple_d)),
                        Triple(true, context.getString(R.string.w4_expert), context.getString(R.string.w4_expert_d)),
                    ).forEach { (expertChoice, title, description) ->
                        GeekOption(expertChoice, title, settings, geek)
                        Text(description, style = MaterialTheme.typography.bodySmall)
                    }
                    Text(context.getString(R.string.w4_change),
                        style = MaterialTheme.typography.bodySmall)
                }
                else -> { // Done.
                    Text(context.getString(R.string.w5_title), style = MaterialTheme.typography.headlineMedium)
                    Text(context.getString(R.string.w5_intro))
                    // Summary of what was skipped.
                    if (!testOk) Text(context.getString(R.string.w5_no_nas),
                        color = MaterialTheme.colorScheme.error)
                    if (!permissionOk) Text(context.getString(R.string.w5_no_perm),
                        color = MaterialTheme.colorScheme.error)
                    Text(context.getString(R.string.w5_outro), style = MaterialTheme.typography.bodySmall)
                }
            }
        }

        // Navigation (back / next / finish).
        Spacer(Modifier.height(8.dp))
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Hidden on step 0, where system back finishes the wizard instead.
            if (step > 0) WizardBackButton(context, stepState)
            Spacer(Modifier.weight(1f))
            if (step < LAST_STEP) {
                // The slider only changes local level state and never writes settings here, so
                // advanceStep receives the level holder along with settings and the step holder.
                Button(onClick = { advanceStep(settings, stepState, levelState) }) { NextLabel(context) }
            } else {
                // On the last step the wizard offers two exits. Both helpers receive onFinish, and
                // only the second is labelled for syncing.
                OutlinedButton(onClick = { finishWithoutSync(settings, context, onFinish) }) { HomeLabel(context) }
                Button(onClick = { finishWithSync(settings, context, onFinish) }) { SyncLabel(context) }
            }
        }
    }

    // Shown while certPrompt holds a result; dismissing it clears the holder. The approve button
    // gets the message and testOk holders, so approving can update the NAS screen.
    certPrompt.value?.let { result ->
        AlertDialog(
            onDismissRequest = { clearCertPrompt(certPrompt) },
            confirmButton = { ApproveButton(settings, result, context, certPrompt, testMessageState, testOkState) },
            dismissButton = { RefuseButton(certPrompt, context) },
            title = { CertTitle(context) },
            text = { CertBody(result, context) },
        )
    }

    // Opened by the help button on step 1; both dismissing and the close button go through
    // showHelpState.
    if (showHelp) {
        AlertDialog(
            onDismissRequest = { hideHelp(showHelpState) },
            confirmButton = { CloseHelpButton(showHelpState, context) },
            title = { HelpTitle(context) },
            text = { Text(stringResource(R.string.w1_help_text)) },
        )
    }
}
