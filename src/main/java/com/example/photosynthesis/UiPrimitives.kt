/*
 * Provides the app's shared Compose building blocks: a Button and a Card that wrap their Material
 * 3 versions with fixed shapes, colours and elevations, and a bottom navigation bar. PhosysNavBar
 * draws a divider and then a NavigationBar whose items pair a route with a label resource. Each
 * item's position in that list is passed to NavGlyph, which draws the matching icon on a Canvas.
 * The caller supplies the current route and receives route changes through onGo.
 */
package com.example.photosynthesis

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.BorderStroke
import kotlin.math.cos
import kotlin.math.sin

// 16dp corners shared by every Button.
val ButtonShape = RoundedCornerShape(16.dp)

// Material 3 Button with the shared shape and a fixed, low elevation.
@Composable
fun Button(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    colors: ButtonColors = ButtonDefaults.buttonColors(),
    contentPadding: PaddingValues = ButtonDefaults.ContentPadding,
    content: @Composable RowScope.() -> Unit,
) {
    // The elevation drops from 3dp at rest to 1dp while pressed and to 0dp when disabled.
    val elevation =
            ButtonDefaults.buttonElevation(
                    defaultElevation = 3.dp,
                    pressedElevation = 1.dp,
                    disabledElevation = 0.dp
            )
    // The fully qualified name is needed because this file's own Button shadows the Material one;
    // an unqualified call here would call itself.
    androidx.compose.material3.Button(
            onClick = onClick,
            modifier = modifier,
            enabled = enabled,
            shape = ButtonShape,
            colors = colors,
            elevation = elevation,
            contentPadding = contentPadding,
            content = content
    )
}

// ═══ The other primitives ═══
// Card with 20dp corners, the surface colour and a thin outline-variant border.
@Composable
fun Card(
        modifier: Modifier = Modifier,
        content: @Composable ColumnScope.() -> Unit,
) {
    // This call is qualified for the same reason as in Button, since the local Card shadows the
    // Material one; the colours come from MaterialTheme, so the card follows the active theme.
    androidx.compose.material3.Card(
            modifier = modifier,
            shape = RoundedCornerShape(20.dp),
            colors =
                    CardDefaults.cardColors(
                            containerColor = MaterialTheme.colorScheme.surface
                    ),
            elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
            border =
                    BorderStroke(
                            1.dp,
                            MaterialTheme.colorScheme.outlineVariant
                    ),
            content = content
    )
}

// ═══ Bottom nav ═══
// Canvas-drawn nav icons by item index: 0 house, 1 picture, 2 sun, anything else sliders.
@Composable
private fun NavGlyph(kind: Int, color: Color) {
    // Every coordinate is a fraction of the width, so the glyph scales with the square 24dp box
    // and width stands in for height too.
    Canvas(Modifier.size(24.dp)) {
        val w = size.width
        // The stroke width stays 2dp whatever the canvas size, while the shapes scale through r.
        val sw = 2.dp.toPx()
        val st =
                Stroke(
                        width = sw,
                        cap = StrokeCap.Round,
                        join = StrokeJoin.Round
                )
        // This maps a fraction to pixels; for example r(0.5f) on the 24dp canvas is the 12dp
        // centre converted to pixels.
        fun r(f: Float) = w * f
        when (kind) {
            // The roof runs from the left eave to the apex and down to the right eave; moveTo then
            // starts a separate open stroke for the walls and floor, so the wall tops stay inside
            // the roof line.
            0 ->
                    drawPath(
                            Path().apply {
                                moveTo(r(0.12f), r(0.48f))
                                lineTo(r(0.5f), r(0.14f))
                                lineTo(r(0.88f), r(0.48f))
                                moveTo(r(0.22f), r(0.42f))
                                lineTo(r(0.22f), r(0.86f))
                                lineTo(r(0.78f), r(0.86f))
                                lineTo(r(0.78f), r(0.42f))
                            },
                            color,
                            style = st
                    )
            // The picture glyph is an outlined rounded frame with a small sun and a zigzag horizon
            // inside it.
            1 -> {
                drawRoundRect(
                        color,
                        topLeft = Offset(r(0.12f), r(0.16f)),
                        size = Size(r(0.76f), r(0.68f)),
                        cornerRadius = CornerRadius(r(0.14f), r(0.14f)),
                        style = st
                )
                // With no style argument the circle is filled rather than stroked.
                drawCircle(color, radius = r(0.07f), center = Offset(r(0.35f), r(0.38f)))
                drawPath(
                        Path().apply {
                            moveTo(r(0.16f), r(0.74f)); lineTo(r(0.42f), r(0.52f))
                            lineTo(r(0.6f), r(0.66f)); lineTo(r(0.72f), r(0.58f)); lineTo(r(0.84f), r(0.7f))
                        },
                        color, style = st
                )
            }
            // The sun is an outlined disc of radius 0.17w with 8 rays spaced 45 degrees apart,
            // each running from 0.30w to 0.42w out from the centre.
            2 -> {
                val c = Offset(r(0.5f), r(0.5f))
                drawCircle(color, radius = r(0.17f), center = c, style = st)
                for (i in 0 until 8) {
                    // For i = 2, a is π/2, so dx = 0 and dy = 1, and because screen y grows
                    // downward that ray points straight down.
                    val a = i * Math.PI / 4.0
                    val dx = cos(a).toFloat()
                    val dy = sin(a).toFloat()
                    drawLine(
                            color,
                            start = Offset(c.x + dx * r(0.30f), c.y + dy * r(0.30f)),
                            end = Offset(c.x + dx * r(0.42f), c.y + dy * r(0.42f)),
                            strokeWidth = sw, cap = StrokeCap.Round
                    )
                }
            }
            else -> {
                // The sliders are three horizontal tracks, each with a filled knob; ys and xs pair
                // up by index, so the top knob sits at (0.66w, 0.27w).
                val ys = floatArrayOf(0.27f, 0.50f, 0.73f)
                val xs = floatArrayOf(0.66f, 0.34f, 0.60f)
                for (i in 0 until 3) {
                    drawLine(color, Offset(r(0.12f), r(ys[i])),
                            Offset(r(0.88f), r(ys[i])),
                            strokeWidth = sw, cap = StrokeCap.Round)
                    drawCircle(color, radius = r(0.09f), center = Offset(r(xs[i]), r(ys[i])))
                }
            }
        }
    }
}

/**
 * Bottom navigation bar built on Material 3's NavigationBar; every item's icon is a [NavGlyph].
 */
@Composable
fun PhosysNavBar(
        current: String,
        onGo: (String) -> Unit,
) {
    val cs = MaterialTheme.colorScheme
    // 1dp outline-variant divider above the bar
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The 1dp divider sits in the Column directly above the bar.
        Box(Modifier.fillMaxWidth().height(1.dp).background(cs.outlineVariant))
    // A tonal elevation of 0dp keeps the bar in the plain surface colour.
    NavigationBar(containerColor = cs.surface, tonalElevation = 0.dp) {
        // The list index becomes NavGlyph's kind, so this order decides the icons: home gets the
        // house, gallery the picture, memories the sun and settings the sliders.
        val items = listOf("home" to R.string.l12_nav_home, "gallery" to R.string.h_gallery,
            "memories" to R.string.mem_title, "settings" to R.string.c_settings)
        // An item is selected only when current equals its route, so an unknown current route
        // leaves no item selected.
        items.forEachIndexed { i, (route, labelRes) ->
            val selected = current == route
            // onClick ignores taps on the selected item, so onGo fires only on a real route
            // change; the icon colour is passed straight into NavGlyph because the Canvas draws
            // with the given colour instead of the item's icon colours.
            NavigationBarItem(
                selected = selected,
                onClick = { if (!selected) onGo(route) },
                icon = {
                    NavGlyph(i, if (selected) cs.onPrimaryContainer else cs.onSurfaceVariant)
                },
                label = { Text(stringResource(labelRes), maxLines = 1) },
                colors =
                    NavigationBarItemDefaults.colors(
                        selectedTextColor = cs.onSurface,
                        indicatorColor = cs.primaryContainer,
                        unselectedTextColor = cs.onSurfaceVariant
                    )
            )
        }
    }
        }
}
