package com.example.photosynthesis

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Assume.assumeTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command: the host's part only. It points the app at the NAS given by
 * -Dphosy.baseUrl / phosy.user / phosy.password (the stand-in by default), launches MainActivity
 * as the launcher would, and leaves the texts of the screen it shows in target/app-start.txt and
 * its picture in target/app-start.png. Runs only with -Dphosy.launch=true.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun launch() {
        assumeTrue(System.getProperty("phosy.launch") == "true")
        val context: Context = ApplicationProvider.getApplicationContext()
        // What the manifest's startup provider does on a device (Robolectric doesn't start it).
        WorkManager.initialize(context, Configuration.Builder().build())
        AppSettings(context).apply {
            baseUrl = System.getProperty("phosy.baseUrl", "http://127.0.0.1:18080/photos/")
            user = System.getProperty("phosy.user", "phosy")
            password = System.getProperty("phosy.password", "phosy-pass")
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForIdle()
            val out = File(System.getProperty("user.dir"), "target").apply { mkdirs() }
            val roots = compose.onAllNodes(isRoot(), useUnmergedTree = true)
            val texts = ArrayList<String>()
            fun walk(n: SemanticsNode) {
                n.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
                n.config.getOrNull(SemanticsProperties.EditableText)?.let { texts += it.text }
                n.children.forEach(::walk)
            }
            roots.fetchSemanticsNodes().forEach(::walk)
            File(out, "app-start.txt").writeText(texts.joinToString("\n") + "\n")
            File(out, "app-start.png").outputStream().use {
                roots[0].captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
            }
        }
    }
}
