/*
 * Draws an animated mascot on a Compose Canvas, with its pose, face and effects chosen by a
 * PhosysMood. The composable holds the animation state: a mood-timed phase loop, a 9-second travel
 * loop, a blink loop, and a spring-smoothed horizontal fraction. It passes them as plain numbers
 * to the DrawScope extension. That extension lays everything out on a 100-unit design grid scaled
 * by canvas height. It draws the legs first, then the body and face inside one rotation so they
 * lean together, and the effects last so they stay upright.
 */
package com.example.photosynthesis

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

// Colors
private val NAVY       = Color(0xFF18388C)
private val LENS_DARK  = Color(0xFF0B1533)
private val LENS_BLUE  = Color(0xFF2F6FE4)
private val LENS_RED   = Color(0xFFE53935)
private val LEG        = Color(0xFF4B525E)
private val SUN        = Color(0xFFFFD23F)
private val LEAF       = Color(0xFF4CAF50)
private val SWEAT      = Color(0xFF8EC5FF)

/**
 * Needs to run in composition because it uses remembered transitions and animateFloatAsState; the
 * Canvas takes the full width and `size` as its height.
 */
@Composable
fun Phosys(
    mood: PhosysMood,
    modifier: Modifier = Modifier,
    size: Dp = 96.dp,
    roam: Boolean = true
) {
    // One infinite transition drives all three loops, so they keep running for as long as the
    // composable stays in composition.
    val infinite = rememberInfiniteTransition(label = "phosys")

    // Length of one full phase cycle in ms, so SLEEPING sways about five times slower than
    // WORKING, which loops every 0.7 s.
    val cycleMs = when (mood) {
        PhosysMood.SLEEPING  -> 3400
        PhosysMood.WORKING   -> 700
        else                 -> 1100
    }
    // Phase rises linearly from 0 to 1 and jumps back to 0; drawPhosys turns it into a sine, so
    // the jump lands on the same sine value and no seam shows.
    val phase by infinite.animateFloat(
        initialValue = 0f,
        targetValue  = 1f,
        animationSpec = infiniteRepeatable(
            animation  = tween(cycleMs, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "phase"
    )

    // One travel cycle is a full sweep: centre, right edge, centre, left edge, centre.
    val travelMs = 9000

    val travel by infinite.animateFloat(
        initialValue = 0f,
        targetValue  = 1f,
        animationSpec = infiniteRepeatable(
            animation  = tween(travelMs, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "travel"
    )

    // The blink check in the Canvas closes the eye while this value is above 0.955, about 162 ms
    // of every 3600 ms.
    val blinkCycle by infinite.animateFloat(
        0f, 1f,
        infiniteRepeatable(tween(3600, easing = LinearEasing), RepeatMode.Restart),
        label = "blink"
    )

    /* ── Roaming ──────────────────────── */
    val wantsWander = roam && (
            mood == PhosysMood.WORKING   ||
                    mood == PhosysMood.HAPPY     ||
                    mood == PhosysMood.IMPATIENT
            )
    // Target position in −1…1; for example travel 0.25 gives 1 (right limit) and travel 0.75 gives
    // −1. When not wandering the target is 0, so the spring below glides the body back to the
    // centre.
    val targetFrac = when {
        !wantsWander -> 0f
        else         -> sin(travel * 2f * PI).toFloat()
    }
    // spring glide towards the target position
    val frac by animateFloatAsState(
        targetValue   = targetFrac,
        animationSpec = spring(
            dampingRatio = 1f,     // critical — no overshoot
            stiffness    = 200f
        ),
        label         = "frac"
    )

    // cos is the slope of the sin used for the target, so cosT ≥ 0 means the position is rising
    // and the body faces right (+1).
    val cosT   = cos(travel * 2f * PI)
    // when not wandering, face the way back towards the centre
    val dirIn  = if (wantsWander) (if (cosT >= 0.0) 1f else -1f) else (if (frac > 0f) -1f else 1f)

    // Width comes from the caller's modifier, while the height is forced to `size`, which also
    // sets the drawing scale.
    Canvas(modifier = modifier.fillMaxWidth().height(size)) {
        drawPhosys(mood, phase, frac, dirIn, blinkCycle > 0.955f, roam)
    }
}


// ─── DRAW ──────────────────────────────────────────────────────────────────────

fun DrawScope.drawPhosys(
    mood: PhosysMood,
    phase: Float,
    frac: Float,      // −1…1 horizontal position as fraction of amp
    dirIn: Float,     // horizontal direction (+1 right, −1 left)
    blink: Boolean,
    roam: Boolean
) {
    // One design unit in pixels. A 300 px tall canvas gives u = 3, so design point (50, 62) sits
    // 186 px down.
    val u  = size.height / 100f
    // Shared −1…1 oscillator behind most of the bobbing, swinging and blinking below.
    val s  = sin(phase * 2f * PI).toFloat()

    // Also counts as moving while |frac| > 0.03, so the body still walks while the spring brings
    // it back to the centre after a mood change.
    val isMoving = roam && (
            mood == PhosysMood.WORKING || mood == PhosysMood.HAPPY ||
                    mood == PhosysMood.IMPATIENT || abs(frac) > 0.03f)

    /* ── Roaming: horizontal offset ─── */
    val svgHalf    = 50f
    // Half the body's width plus margin in design units, used to keep the body inside the canvas.
    // For width 1000 and u = 3: maxDx = 500 − 165 = 335, amp = min(335, 360) = 335.
    val bodyHalf   = 55f
    val maxDx      = (size.width / 2f - bodyHalf * u).coerceAtLeast(0f)
    val amp        = min(maxDx, size.width * 0.36f)
    val dx         = if (roam) amp * frac else 0f
    // A zero dir removes the lean and folds the speed lines onto one point when standing still.
    val dir        = if (isMoving) dirIn else 0f
    // Shifts the grid so design x = 50 lands at the canvas centre plus dx; with width 1000, u = 3
    // and dx = 0, ox = 350.
    val ox         = size.width / 2f - svgHalf * u + dx           // centre the body

    // ERROR shakes sideways three times per phase cycle, at most 1.6 units either way.
    val err = if (mood == PhosysMood.ERROR)
        sin(phase * 2f * PI * 3.0).toFloat() * 1.6f * u else 0f
    // ox2 is the x origin for every shape below, so the shake and the roaming move everything
    // together.
    val ox2 = ox + err

    /* ── Bob, scaled to canvas ───────────────────── */
    val bob = when (mood) {
        // Negative values lift the body. HAPPY hops up to 9 units, twice per phase cycle, because
        // of abs.
        PhosysMood.HAPPY     -> -abs(s)  * 9f  * u
        PhosysMood.WORKING   -> -abs(s)  * 2f  * u
        // Doubled frequency plus abs gives four small hops per cycle.
        PhosysMood.IMPATIENT -> -abs(sin(phase * 2f * PI * 2.0).toFloat()) * 2.2f * u
        // SLEEPING breathes down and up by 1.2 units with no abs, once per cycle.
        PhosysMood.SLEEPING  ->  1.2f * s  * u
        else                 -> 0f
    }

    /* ── Body lean (degrees) ────────────────────────────────────────── */
    val lean = when (mood) {
        // Leans between −1° and 7°, mostly forward, wobbling with s.
        PhosysMood.IMPATIENT -> s * 4f + 3f
        PhosysMood.SLEEPING  -> 4f
        PhosysMood.ERROR     -> s * 3f
        PhosysMood.PAUSED    -> -3f
        else                 -> dir * 4f
    }

    // Grid-to-pixel helpers; px and oy leave out bob, so anything drawn with them stays put while
    // the body hops.
    fun px(v: Float, y: Float) = Offset(v * u + ox2, y * u)
    fun ox(v: Float)           = v * u + ox2
    fun oy(v: Float)           = v * u

    /* ── Speed lines (moving) ───────────────────────────────────────── */
    if (isMoving) {
        // Three lines trail behind the direction of travel. With dir = +1 and i = 0 they run from
        // x = −2 to −12 at y = 40, to the left of the body.
        repeat(3) { i ->
            drawLine(
                color       = LEG.copy(alpha = 0.35f),
                start       = px(50f - (i * 6f + 52f) * dir, i * 12f + 40f),
                end         = px(50f - (i * 6f + 62f) * dir, i * 12f + 40f),
                strokeWidth = 2f * u,
                cap         = StrokeCap.Round
            )
        }
    }

    /* ── Legs (behind body) ─────────────────────────────────────────── */
    val swingAmt = if (isMoving || mood == PhosysMood.ERROR) s * 5f else 0f
    // Walking lifts the feet by up to 3 units; left and right lift on opposite halves of the cycle
    // through max(0, ±s).
    val legLift = if (isMoving) abs(s) * 3f else 0f
    val legCap   = StrokeCap.Round
    val legW     = 4.6f * u

    // Pivot: (50, 62)
    val leftLift  = if (mood == PhosysMood.IMPATIENT && !isMoving) max(0f, -s)*4f else max(0f,s)*legLift
    // Standing IMPATIENT taps the right foot up to 8 units while s > 0 and lifts the left up to 4
    // while s < 0.
    val rightLift = if (mood == PhosysMood.IMPATIENT && !isMoving) max(0f,  s)*8f else max(0f,-s)*legLift
    // Legs are drawn before the rotate block and without bob, so the body leans and hops over legs
    // that stay planted.
    drawLine(LEG, px(50f, 62f), px(28f + swingAmt, 97f - leftLift),  legW, legCap)
    drawLine(LEG, px(50f, 62f), px(72f + swingAmt, 97f - rightLift), legW, legCap)
    // Center leg (always straight)
    drawLine(LEG, px(50f, 62f), px(50f, 98f), legW, legCap)

    /* ── Everything inside body rotates around center-bottom ─────────── */
    val pivotX = ox(50f); val pivotY = oy(92f)
    // Lean pivot is design point (50, 92), below the body, so a lean swings the top of the body
    // most.
    rotate(degrees = lean, pivot = Offset(pivotX, pivotY)) {

        // Like px but adds bob, so every body part hops together.
        fun bx(v: Float, y: Float) = Offset(v * u + ox2, y * u + bob)

        /* ── Body ──────────────────────────────── */
        drawRoundRect(
            color         = NAVY,
            topLeft       = bx(14f, 24f),
            size          = Size(72f * u, 50f * u),
            cornerRadius  = CornerRadius(12f * u, 12f * u)
        )

        // A small tab on top of the body, overlapping its upper edge.
        drawRoundRect(
            color         = NAVY,
            topLeft       = bx(30f, 16f),
            size          = Size(22f * u, 12f * u),
            cornerRadius  = CornerRadius(4f * u, 4f * u)
        )

        /* ── Data port ──────────────────────────── */
        val showPort = when (mood) {
            // The glow shows for the part of the cycle where s passes the threshold. For HAPPY, s
            // > −0.3 holds for most of each cycle, so the glow rarely goes out.
            PhosysMood.HAPPY    -> s > -0.3f
            PhosysMood.WORKING  -> s > 0.2f
            PhosysMood.SLEEPING -> false
            PhosysMood.ERROR    -> s > 0f
            else                -> true
        }
        val portCol = if (mood == PhosysMood.ERROR) LENS_RED else SUN
        // The glow never shows for PAUSED or IMPATIENT, whatever showPort says.
        if (showPort && mood != PhosysMood.PAUSED && mood != PhosysMood.IMPATIENT) {
            drawCircle(
                color  = portCol.copy(alpha = 0.3f),
                radius = 8f * u,
                center = bx(76f, 32f)
            )
        }
        // These moods get a dimmed port core instead of the full colour.
        val portOuter = if (mood == PhosysMood.SLEEPING || mood == PhosysMood.PAUSED || mood == PhosysMood.IMPATIENT)
            portCol.copy(alpha = 0.45f) else portCol
        drawCircle(
            color  = portOuter,
            radius = 4f * u,
            center = bx(76f, 32f)
        )

        /* ── Leaf antenna ───────────────────────── */
        val leafRot = when (mood) {
            PhosysMood.HAPPY    -> s * 14f
            PhosysMood.WORKING  -> s * 8f
            PhosysMood.SLEEPING -> s * 2f
            PhosysMood.ERROR    -> -10f
            else                -> s * 3f
        }
        // The pivot is the leaf's base point, where its path starts and ends, so the leaf swings
        // like a hinge and rides the bob with the body.
        rotate(degrees = leafRot, pivot = bx(70f, 26f)) {
            // Built in pixels from ox2 and bob directly, matching what bx would give.
            val leafPath = Path().apply {
                moveTo(ox2 + 70f * u, 26f * u + bob)
                cubicTo(
                    ox2 + 62f * u, 18f * u + bob,
                    ox2 + 66f * u, 8f  * u + bob,
                    ox2 + 74f * u, 6f  * u + bob
                )
                cubicTo(
                    ox2 + 82f * u, 10f * u + bob,
                    ox2 + 80f * u, 20f * u + bob,
                    ox2 + 70f * u, 26f * u + bob
                )
                close()
            }
            drawPath(leafPath, if (mood == PhosysMood.ERROR) Color(0xFF9E9D24) else LEAF)
        }

        /* ── Lens ring + lens ───────────────────── */
        val lensCenter = bx(50f, 49f)
        // The iris radius pulses ±1.2 units while WORKING.
        val iris       = 16f + if (mood == PhosysMood.WORKING) s * 1.2f else 0f

        // Drawn in order of size (ring 21, iris 16, white 9), so each smaller disc covers the
        // centre of the last.
        drawCircle(LENS_DARK,  21f * u, lensCenter)
        drawCircle(
            if (mood == PhosysMood.ERROR) LENS_RED.copy(0.85f) else LENS_BLUE,
            iris * u, lensCenter
        )

        /* ── Eye (blink / sleep / happy arc) ───── */
        val closed = blink || mood == PhosysMood.SLEEPING
        val eyeWhite = Color.White

        // HAPPY is checked before closed, so a blink never replaces the happy arc. Angles run
        // clockwise from 3 o'clock, so 200°–340° is the upper part of the circle, giving a ^
        // shape.
        if (mood == PhosysMood.HAPPY) {
            // ^ ^ happy arc
            drawArc(
                color      = eyeWhite,
                startAngle = 200f, sweepAngle = 140f,
                useCenter  = false,
                topLeft    = Offset(lensCenter.x - 9f*u, lensCenter.y - 5f*u),
                size       = Size(18f*u, 18f*u),
                style      = Stroke(3.4f * u, cap = StrokeCap.Round)
            )
        } else if (closed) {
            drawLine(eyeWhite,
                Offset(lensCenter.x - 9f*u, lensCenter.y + 1f*u),
                Offset(lensCenter.x + 9f*u, lensCenter.y + 1f*u),
                3f*u, StrokeCap.Round)
        } else {
            // Open eye
            drawCircle(eyeWhite, 9f*u, lensCenter)

            // Pupil
            val pupilX = when (mood) {
                PhosysMood.IMPATIENT -> {
                    // One glance right, then left, per phase cycle. The ±0.2 dead band holds the
                    // pupil centred between left and right.
                    val w = sin(phase * 2f * PI).toFloat()
                    (if (w > 0.2f) 1f else if (w < -0.2f) -1f else 0f) * 4.4f * u
                }
                // WORKING looks 3.4 units toward the travel direction, plus a ±1.5 unit wobble;
                // with dir = 0 only the wobble is left.
                PhosysMood.WORKING -> 3.4f * dir * u + s * 1.5f * u
                PhosysMood.ERROR   -> sin(phase * 2f * PI * 2.0).toFloat() * 1.5f * u
                PhosysMood.PAUSED  -> -1.5f * u
                else               -> 0f
            }
            val pupilY = when (mood) {
                // Pupil sits between 0.4 units up (s = 0) and 0.4 units down (|s| = 1).
                PhosysMood.IMPATIENT -> -0.4f * u + abs(s) * 0.8f * u
                PhosysMood.PAUSED    -> 2.6f * u
                else                 -> 0f
            }
            // ERROR shrinks the pupil from 5 to 3 units.
            val pupilSize = if (mood == PhosysMood.ERROR) 3f * u else 5f * u
            drawCircle(LENS_DARK, pupilSize, lensCenter + Offset(pupilX, pupilY))
            // The highlight sits up and to the right of the pupil and follows it.
            drawCircle(Color.White, 1.6f * u, lensCenter + Offset(pupilX, pupilY) + Offset(2f*u, -2.6f*u))

            // Paused / impatient: half-lid covering top of lens
            if (mood == PhosysMood.PAUSED || mood == PhosysMood.IMPATIENT) {
                // Half-dome covering the upper half of the lens
                drawArc(
                    color      = LENS_BLUE,
                    startAngle = 180f,
                    sweepAngle = 180f,
                    useCenter  = true,
                    topLeft    = Offset(lensCenter.x - 10f*u, lensCenter.y - 10f*u),
                    size       = Size(20f*u, 20f*u)
                )
                // Thin edge line at the horizontal divide
                drawLine(
                    LENS_DARK,
                    Offset(lensCenter.x - 9f*u, lensCenter.y),
                    Offset(lensCenter.x + 9f*u, lensCenter.y),
                    1.6f*u
                )
            }
        }

        // Overhead symbols
        when (mood) {
            // A slanted brow over the lens; its right end moves ±1 unit with s.
            PhosysMood.WORKING -> {
                drawLine(Color.White.copy(0.9f),
                    Offset(lensCenter.x - 9f*u, lensCenter.y - 13f*u),
                    Offset(lensCenter.x + 7f*u, lensCenter.y - 16f*u + s*u),
                    2.2f*u, StrokeCap.Round)
            }
            // A nearly flat brow, slightly higher on the right.
            PhosysMood.IMPATIENT -> {
                drawLine(Color.White,
                    Offset(lensCenter.x - 10f*u, lensCenter.y - 14f*u),
                    Offset(lensCenter.x + 9f*u,  lensCenter.y - 14.5f*u),
                    2.2f*u, StrokeCap.Round)
            }
            // Two lines that slope down toward the middle and overlap there, forming a frown brow.
            PhosysMood.ERROR -> {
                drawLine(Color.White,
                    Offset(lensCenter.x - 10f*u, lensCenter.y - 15f*u),
                    Offset(lensCenter.x + 2f*u,  lensCenter.y - 12f*u),
                    2.2f*u, StrokeCap.Round)
                drawLine(Color.White,
                    Offset(lensCenter.x + 10f*u, lensCenter.y - 15f*u),
                    Offset(lensCenter.x - 2f*u,  lensCenter.y - 12f*u),
                    2.2f*u, StrokeCap.Round)
            }
            else -> {}
        }

        // The mouth uses oy plus bob, so it hops with the face.
        val mouthY   = oy(69.5f) + bob
        val mouthCol = Color.White.copy(alpha = if (mood == PhosysMood.HAPPY) 0.95f else 0.7f)
        val mouthW   = 2f * u

        // Picks one mouth per mood; a mood not listed draws none.
        when (mood) {
            // With useCenter true and a 0°–180° sweep, this is a filled lower half-oval: an open
            // smile.
            PhosysMood.HAPPY     -> drawArc(mouthCol, 0f, 180f, true,  Offset(ox(40f), mouthY - 5f*u), Size(20f*u, 11f*u))
            PhosysMood.WORKING   -> drawArc(mouthCol, 20f, 140f, false, Offset(ox(43f), mouthY - 3f*u), Size(14f*u, 8f*u), style = Stroke(mouthW, cap = StrokeCap.Round))
            PhosysMood.IMPATIENT -> drawLine(mouthCol, Offset(ox(44f), mouthY + 2f*u), Offset(ox(56f), mouthY - 1f*u), mouthW, StrokeCap.Round)
            PhosysMood.SLEEPING  -> drawCircle(mouthCol, 1.8f*u, Offset(ox(50f), mouthY + 1f*u))
            // Sweeps 200°–340°, the upper part of the oval, which reads as a frown.
            PhosysMood.ERROR     -> drawArc(mouthCol, 200f, 140f, false, Offset(ox(43f), mouthY), Size(14f*u, 8f*u), style = Stroke(mouthW, cap = StrokeCap.Round))
            PhosysMood.PAUSED    -> drawLine(mouthCol, Offset(ox(45f), mouthY + 1f*u), Offset(ox(55f), mouthY + 1f*u), mouthW, StrokeCap.Round)
        }

        // Blush circles either side of the face; they sit inside the rotation, so they lean with
        // the body.
        if (mood == PhosysMood.HAPPY || mood == PhosysMood.WORKING) {
            drawCircle(Color(0xFFFF8A80).copy(alpha = 0.5f), 3.4f*u, Offset(ox(26f), oy(60f) + bob))
            drawCircle(Color(0xFFFF8A80).copy(alpha = 0.5f), 3.4f*u, Offset(ox(74f), oy(60f) + bob))
        }
    } // end rotate block

    /* ════════════════════════════════════════
       EFFECTS — outside rotation so they don't tilt with body
       ════════════════════════════════════════ */

    when (mood) {
        // Four stars, a quarter turn apart on the circle and a quarter cycle apart in time. Each
        // drifts from 38 to 52 units out, shrinks from 4.4 to 2.4 units, and fades from full to
        // clear, then starts again. For example, i = 1 at phase 0.9 gives p = 0.15.
        PhosysMood.HAPPY -> {
            repeat(4) { i ->
                val p     = (phase + i * 0.25f) % 1f
                val ang   = i * (PI.toFloat() / 2f) + 0.6f
                val dist  = 38f + p * 14f
                val starX = cos(ang) * dist + 50f
                val starY = sin(ang) * dist * 0.8f + 46f
                drawStar(Offset(starX * u + ox2, starY * u), (2.4f + (1f-p)*2f) * u, SUN.copy(1f-p))
            }
        }
        PhosysMood.IMPATIENT -> {
            // Clock top-right
            val bc = Offset(ox(90f) + s * 0.9f * u, oy(14f))
            drawCircle(Color.White.copy(0.9f), 7f*u, bc, style = Stroke(1.8f*u))
            // The long hand turns once per phase cycle. The short hand turns at one twelfth of
            // that rate and goes back to the top when phase restarts.
            val ac = phase * 2f * PI.toFloat()
            drawLine(Color.White, bc, Offset(bc.x + sin(ac)*5f*u, bc.y - cos(ac)*5f*u), 1.6f*u, StrokeCap.Round)
            drawLine(Color.White, bc, Offset(bc.x + sin(ac/12f)*3f*u, bc.y - cos(ac/12f)*3f*u), 1.8f*u, StrokeCap.Round)
            // Typing dots
            val tick = (phase * 4f).toInt().coerceIn(0,3)
            // tick steps 0, 1, 2, 3 over the quarters of the cycle, and dots with i < tick are
            // lit, so the dots fill up one by one and then clear.
            repeat(3) { i ->
                drawCircle(Color.White.copy(if (i < tick) 0.95f else 0.2f), 1.8f*u, Offset(ox(6f + i*6f), oy(12f)))
            }
            // Sweat
            val sp = (phase * 2f) % 1f
            // sp runs twice per phase cycle. The drop grows from 2 to 5 units, rises 10 units,
            // drifts right 8 units, and fades from 0.5 alpha to 0.
            drawCircle(
                Color.White.copy(alpha = (1f - sp) * 0.5f),
                (2f + sp * 3f) * u,
                Offset(ox(60f + sp * 8f), oy(70f - sp * 10f))
            )
        }
        PhosysMood.SLEEPING -> {
            // Two Zs half a cycle apart; the second is larger. Each rises 16 units while drifting
            // right and fading.
            repeat(2) { i ->
                val p = (phase + i * 0.5f) % 1f
                drawZ(Offset(ox(78f + p * 8f), oy(22f - 16f*p)), (4f+i*2f)*u, Color.White.copy(alpha = (1f-p)*0.9f))
            }
        }
        PhosysMood.ERROR -> {
            val p = phase
            // A drop falls 14 units beside the body while fading, once per phase cycle.
            drawCircle(SWEAT, 2.6f*u, Offset(ox(84f), oy(30f + p*14f)), alpha = 1f - p)
            // A line and a dot below it, forming an exclamation mark at the top left.
            drawLine(LENS_RED, Offset(ox(8f), oy(14f)), Offset(ox(8f), oy(26f)), 3.2f*u, StrokeCap.Round)
            drawCircle(LENS_RED, 1.8f*u, Offset(ox(8f), oy(33f)))
        }
        else -> {}
    }
}

// ─── helpers ───────────────────────────────────────────────────────────────────

private fun DrawScope.drawZ(o: Offset, size: Float, col: Color) {
    // Top bar, diagonal back to the left, then bottom bar, filling a `size` square from its
    // top-left corner `o`.
    val path = Path().apply {
        moveTo(o.x, o.y)
        lineTo(o.x + size, o.y)
        lineTo(o.x, o.y + size)
        lineTo(o.x + size, o.y + size)
    }
    // Stroke width grows with the letter (28% of size).
    drawPath(path, col, style = Stroke(0.28f*size, cap = StrokeCap.Round))
}

/**
 * A plus-shaped sparkle centred on `o`. Each arm reaches r from the centre, and the stroke is r/2
 * wide.
 */
private fun DrawScope.drawStar(o: Offset, r: Float, col: Color) {
    val w = r * 0.5f
    drawLine(col, Offset(o.x-r, o.y), Offset(o.x+r, o.y), w, StrokeCap.Round)
    drawLine(col, Offset(o.x, o.y-r), Offset(o.x, o.y+r), w, StrokeCap.Round)
}
