/*
 * Draws Phosys and picks its mood and speech outside composition. moodFor turns sync flags and the
 * local hour into a PhosysMood, and render and quip both take that mood as input. No state is kept
 * between calls.
 */
package com.example.photosynthesis

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import java.util.Calendar

object PhosysImage {

    fun render(mood: PhosysMood, sizePx: Int): Bitmap {
        val bmp = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp.asImageBitmap())

        // PAUSED and SLEEPING fall to the else branch. The chosen value is passed as drawPhosys's
        // clock argument.
        val clock = when (mood) {
            PhosysMood.WORKING -> 0.25f
            PhosysMood.ERROR -> 0.2f
            PhosysMood.HAPPY -> 0.25f
            PhosysMood.IMPATIENT -> 0.25f
            else -> 0.1f          // sleeping, paused
        }

        val scope = CanvasDrawScope()
        // With density 1, one dp equals one pixel, so drawing sizes match sizePx directly.
        val density = Density(1f)
        // The canvas wraps bmp, so drawing here writes straight into the returned bitmap.
        scope.draw(density, LayoutDirection.Ltr, canvas, Size(sizePx.toFloat(), sizePx.toFloat())) {
            drawPhosys(mood, clock, 0f, 0f, blink = false, roam = false)
        }
        return bmp
    }

    /**
     * Decide the mood from the live sync state + time of day.
     */
    fun moodFor(context: Context, running: Boolean, paused: Boolean,
                fails: Int, nasState: Int, autoSync: Boolean): PhosysMood {
        val h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        // Branch order sets priority. For example, running with fails = 3 gives WORKING, and
        // paused with nasState 2 gives PAUSED.
        return when {
            running -> PhosysMood.WORKING
            paused -> PhosysMood.PAUSED
            nasState == 2 -> {
                val err = AppSettings(context).nasStateText
                if (NasLink.isRareNasError(context, err)) PhosysMood.ERROR else PhosysMood.IMPATIENT
            }
            fails > 0 -> PhosysMood.ERROR
            // Sleep covers 22:00 to 06:59, so h = 6 sleeps and h = 7 is HAPPY.
            !autoSync || h >= 22 || h < 7 -> PhosysMood.SLEEPING
            else -> PhosysMood.HAPPY
        }
    }

    /**
     * Rotating speech line for the widget, time-based so it changes every 10 min.
     * Keyed off mood.
     */
    fun quip(context: Context, mood: PhosysMood): String {
        val res = when (mood) {
            PhosysMood.HAPPY -> R.array.ph_quips_happy
            PhosysMood.ERROR -> R.array.ph_quips_error
            PhosysMood.IMPATIENT -> R.array.ph_quips_wait
            PhosysMood.WORKING -> R.array.ph_quips_work
            PhosysMood.PAUSED -> R.array.ph_quips_paused
            PhosysMood.SLEEPING -> R.array.ph_quips_sleep
        }
        val arr = AppLocale.wrap(context).resources.getStringArray(res)
        // Dividing the time by ten minutes and taking the remainder keeps one line for ten
        // minutes, then moves to the next. For example, 25 minutes with 4 lines gives index 2.
        return arr[((System.currentTimeMillis() / (10 * 60 * 1000L)) % arr.size).toInt()]
    }
}
