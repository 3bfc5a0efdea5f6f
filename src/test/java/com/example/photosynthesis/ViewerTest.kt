package com.example.photosynthesis

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real JPEG encoding and decoding
class ViewerTest {
    private val compose = createComposeRule()
    @get:Rule val host = hostedBy(compose)
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val leaf = "Pixel/DCIM/Camera"

    @Before
    fun pointAtStandIn() {
        SchedTestEnv.pointAtNas(context)
        // Two NAS photos already fetched into the viewer cache: ViewerLoader.fetch hands them back
        // without a download.
        val dir = File(context.cacheDir, "viewer").apply { mkdirs() }
        for (name in listOf("a.jpg", "b.jpg")) {
            val bmp = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)
            File(dir, "${leaf.replace('/', '_')}__$name").outputStream().use {
                bmp.compress(Bitmap.CompressFormat.JPEG, 90, it)
            }
        }
    }

    private fun swipeLeft() {
        compose.onAllNodes(isRoot()).onLast().performTouchInput {
            swipe(Offset(width * 0.75f, centerY), Offset(width * 0.25f, centerY), 300)
        }
        compose.mainClock.advanceTimeBy(1000)
    }

    private fun doubleTap() {
        compose.onAllNodes(isRoot()).onLast().performTouchInput { doubleClick() }
        compose.mainClock.advanceTimeBy(1000)
    }

    @Test
    fun opensAPhotoSwipesToTheNextAndDoubleTapZooms() {
        val items = listOf("a.jpg", "b.jpg").map { ViewerItem(it, false, null, leaf to it) }
        compose.setContent { MediaViewer(items = items, startIndex = 0, onClose = {}) }
        // The photo replaces the loading text once the full image is decoded.
        val loading = context.getString(R.string.gal_v_loading)
        compose.waitUntil(10_000) { compose.onAllNodesWithText(loading).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("a.jpg").assertExists()
        compose.onNodeWithText("1 / 2", substring = true).assertExists()

        // Double-tap zooms in: a horizontal swipe now pans the photo and stays on it.
        doubleTap()
        swipeLeft()
        compose.onNodeWithText("1 / 2", substring = true).assertExists()

        // A second double-tap zooms back out: the same swipe goes to the next photo.
        doubleTap()
        swipeLeft()
        compose.onNodeWithText("2 / 2", substring = true).assertExists()
        compose.onNodeWithText("b.jpg").assertExists()
    }
}
