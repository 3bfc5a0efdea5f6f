package com.example.photosynthesis

import android.content.Context
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The trash screen against the NAS stand-in (stubs/nas.sh), whose share is read directly. */
@RunWith(AndroidJUnit4::class)
class TrashScreenTest {
    private val compose = createComposeRule()
    @get:Rule val host = hostedBy(compose)
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val leaf = "TrashPhone/DCIM/Camera"
    private val day = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE)
    private val trash = File(SchedTestEnv.share, "_Trash/phosy/$leaf")
    private val restored = File(SchedTestEnv.share, "phosy/$leaf/keep.jpg")

    @Before
    fun setUp() {
        SchedTestEnv.initWorkManager(context)
        SchedTestEnv.pointAtNas(context)
        AppSettings(context).deviceName = "TrashPhone"
        restored.delete()
        trash.mkdirs()
        File(trash, "${day}_keep.jpg").writeBytes(ByteArray(100) { 1 })
        File(trash, "${day}_gone.jpg").writeBytes(ByteArray(100) { 2 })
    }

    // A row's title is the original name itself (status messages also name the file).
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun restoresOneEntryAndDeletesAnotherForGood() {
        compose.setContent { TrashScreen(onBack = {}) }
        compose.waitUntil(15_000) { shown("keep.jpg") && shown("gone.jpg") }
        // Rows follow the engine's listing; each row has its own restore and delete buttons.
        val order = runBlocking { TrashEngine.list(context) }.map { it.originalName }

        compose.onAllNodesWithText(context.getString(R.string.trash_restore))[order.indexOf("keep.jpg")].performClick()
        compose.onAllNodesWithText(context.getString(R.string.trash_delete))[order.indexOf("gone.jpg")].performClick()
        compose.onNode(hasText(context.getString(R.string.trash_delete)) and hasAnyAncestor(isDialog())).performClick()

        // Both jobs run in the background: keep.jpg is back in its folder, gone.jpg is gone.
        compose.waitIdleUntil(60_000) {
            restored.exists() && !File(trash, "${day}_keep.jpg").exists() && !File(trash, "${day}_gone.jpg").exists()
        }
        // Once the jobs are done the list reloads without them.
        compose.waitUntil(60_000) { !shown("gone.jpg") && !shown("keep.jpg") }
    }
}
