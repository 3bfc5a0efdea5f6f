/*
 * Defines the app's Material 3 look: a light and a dark color scheme, rounded shapes, and a
 * typography that moves every default style to one font. PhosysTheme hands all of these to
 * MaterialTheme. It picks the scheme from ThemeState.mode, and since that field is Compose state,
 * changing it recomposes the theme. The OutlinedButton overload below reads ThemeState.expert and
 * the active scheme's background, so it takes its expert colors from whichever scheme PhosysTheme
 * installed above it. pressSpring is a separate press animation that any element can attach
 * through its interaction source.
 */
package com.example.photosynthesis

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Shapes
import androidx.compose.material3.Surface
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

/**
 * Light scheme, used whenever the resolved mode is not dark; color roles not named here keep
 * lightColorScheme's defaults.
 */
private val PhosysLight = lightColorScheme(
    primary = Color(0xFF2F6FE4),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFE1EBFF),
    onPrimaryContainer = Color(0xFF1E3A9E),
    secondary = Color(0xFF3A4A8C),
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFEFE9DC),
    onSecondaryContainer = Color(0xFF1E2347),
    tertiary = Color(0xFFF2B705),
    onTertiary = Color(0xFF3A2E00),
    background = Color(0xFFFBF8F2),
    onBackground = Color(0xFF1E2347),
    surface = Color.White,
    onSurface = Color(0xFF1E2347),
    surfaceVariant = Color(0xFFEFE9DC),
    onSurfaceVariant = Color(0xFF5A5F86),
    error = Color(0xFFB3321F),
    onError = Color.White,
    errorContainer = Color(0xFFFBDDD7),
    onErrorContainer = Color(0xFF7A1F10),
    outline = Color(0xFF7A7FA3),
    outlineVariant = Color(0xFFE8E1D1),
)

/**
 * Dark counterpart that sets the same roles; its background is the one the expert button's
 * luminance test treats as dark.
 */
private val PhosysDark = darkColorScheme(
    primary = Color(0xFF6DB5FF),
    onPrimary = Color(0xFF0B1533),
    primaryContainer = Color(0xFF2A2F5A),
    onPrimaryContainer = Color(0xFFCFE3FF),
    secondary = Color(0xFF9FB4FF),
    onSecondary = Color(0xFF0B1533),
    secondaryContainer = Color(0xFF2A2F5A),
    onSecondaryContainer = Color(0xFFE6ECFF),
    tertiary = Color(0xFFFFD23F),
    onTertiary = Color(0xFF3A2E00),
    background = Color(0xFF14172B),
    onBackground = Color(0xFFF3F1EA),
    surface = Color(0xFF1D2140),
    onSurface = Color(0xFFF3F1EA),
    surfaceVariant = Color(0xFF262B52),
    onSurfaceVariant = Color(0xFFAEB3D8),
    error = Color(0xFFFF8A7A),
    onError = Color(0xFF3A0B04),
    errorContainer = Color(0xFF4A1F1A),
    onErrorContainer = Color(0xFFFFD9D2),
    outline = Color(0xFF7C84B0),
    outlineVariant = Color(0xFF2B3060),
)

// Fill colors of expert-mode buttons for light and dark backgrounds.
private val ExpertLightButton = Color(0xFFF6D8DE)
private val ExpertDarkButton = Color(0xFF3F1B28)

// Rounded corner shapes, from extraSmall to extraLarge.
private val SoftShapes = Shapes(
    extraSmall = RoundedCornerShape(10.dp),
    small = RoundedCornerShape(14.dp),
    medium = RoundedCornerShape(18.dp),
    large = RoundedCornerShape(22.dp),
    extraLarge = RoundedCornerShape(28.dp),
)

// Every text style of the Material defaults, set in the app's font (res/font/outfit).
private val Outfit = FontFamily(Font(R.font.outfit))
/**
 * run makes the default Typography the receiver, so each style name on the right reads the
 * Material default. Only fontFamily changes in all fifteen styles, so sizes, weights and line
 * heights stay the defaults.
 */
private val phosysTypography = Typography().run {
    copy(
        displayLarge = displayLarge.copy(fontFamily = Outfit),
        displayMedium = displayMedium.copy(fontFamily = Outfit),
        displaySmall = displaySmall.copy(fontFamily = Outfit),
        headlineLarge = headlineLarge.copy(fontFamily = Outfit),
        headlineMedium = headlineMedium.copy(fontFamily = Outfit),
        headlineSmall = headlineSmall.copy(fontFamily = Outfit),
        titleLarge = titleLarge.copy(fontFamily = Outfit),
        titleMedium = titleMedium.copy(fontFamily = Outfit),
        titleSmall = titleSmall.copy(fontFamily = Outfit),
        bodyLarge = bodyLarge.copy(fontFamily = Outfit),
        bodyMedium = bodyMedium.copy(fontFamily = Outfit),
        bodySmall = bodySmall.copy(fontFamily = Outfit),
        labelLarge = labelLarge.copy(fontFamily = Outfit),
        labelMedium = labelMedium.copy(fontFamily = Outfit),
        labelSmall = labelSmall.copy(fontFamily = Outfit),
    )
}

/**
 * Обычная outlined-кнопка, но в экспертном режиме ещё и залита цветом,
 * зависящим от светлого или тёмного фона. [contentColor] переопределяет
 * только цвет содержимого; без него берётся primary (в экспертном режиме)
 * или цвет по умолчанию.
 */
@Composable
fun OutlinedButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    contentColor: Color = Color.Unspecified,
    contentPadding: PaddingValues = ButtonDefaults.ContentPadding,
    content: @Composable RowScope.() -> Unit,
) {
    // Expert mode is checked first, so it takes precedence over the plain branches whether or not
    // contentColor is given.
    if (ThemeState.expert) {
        // Light or dark is judged from the active scheme's background rather than ThemeState.mode,
        // so the "auto" case is covered too. For example, the near-white light background has a
        // luminance close to 1 and picks ExpertLightButton, while the deep navy dark background
        // falls far below 0.5 and picks ExpertDarkButton.
        val isDark = MaterialTheme.colorScheme.background.luminance() < 0.5f
        val fieldColor = if (isDark) ExpertDarkButton else ExpertLightButton
        // Color.Unspecified is the marker for "no color given", so leaving the argument out falls
        // back to primary.
        val tint = if (contentColor == Color.Unspecified) MaterialTheme.colorScheme.primary else contentColor
        // These inner calls pass shape, which this overload has no parameter for, so they resolve
        // to the Material OutlinedButton instead of recursing. A disabled button keeps the fill at
        // 40% opacity.
        OutlinedButton(
            onClick = onClick,
            modifier = modifier,
            enabled = enabled,
            shape = ButtonShape,
            colors = ButtonDefaults.outlinedButtonColors(
                containerColor = fieldColor,
                contentColor = tint,
                disabledContainerColor = fieldColor.copy(alpha = 0.4f),
            ),
            contentPadding = contentPadding,
            content = content,
        )
    } else if (contentColor == Color.Unspecified) {
        // No override: Material's default outlined colors are used, and only the shape is
        // replaced.
        OutlinedButton(onClick = onClick, modifier = modifier, enabled = enabled, shape = ButtonShape, contentPadding = contentPadding, content = content)
    } else {
        // Only contentColor is overridden; the container and disabled colors keep the
        // outlinedButtonColors defaults.
        OutlinedButton(
            onClick = onClick,
            modifier = modifier,
            enabled = enabled,
            shape = ButtonShape,
            colors = ButtonDefaults.outlinedButtonColors(
                contentColor = contentColor,
            ),
            contentPadding = contentPadding,
            content = content,
        )
    }
}

/** A spring press-in: scales the element to 0.97 while it is pressed. */
@Composable
fun Modifier.pressSpring(source: MutableInteractionSource): Modifier {
    // This is true only while the source reports a press. The caller must pass the same source to
    // the clickable element, or pressed never becomes true.
    val pressed by source.collectIsPressedAsState()
    // A damping ratio below 1 lets the scale overshoot and bounce slightly as it returns to 1
    // after release, and stiffness 1500 keeps the motion short.
    val scale by animateFloatAsState(
        targetValue = if (pressed) 0.97f else 1f,
        animationSpec = spring(dampingRatio = 0.5f, stiffness = 1500f),
        label = "press",
    )
    // Because scale is a delegated state read inside the layer block, each animation frame updates
    // only the layer without recomposing the caller. Scaling uses the layer's default center
    // pivot.
    return this.graphicsLayer { scaleX = scale; scaleY = scale }
}

/**
 * Root theme wrapper: it resolves light or dark, installs colors, shapes and fonts, and paints a
 * full-size background behind content.
 */
@Composable
fun PhosysTheme(content: @Composable () -> Unit) {
    // "dark" and "light" force a scheme; any other string, including "auto", follows the system
    // setting.
    val dark = when (ThemeState.mode) {
        "dark" -> true
        "light" -> false
        else -> isSystemInDarkTheme()
    }
    MaterialTheme(
        colorScheme = if (dark) PhosysDark else PhosysLight,
        shapes = SoftShapes,
        typography = phosysTypography,
    ) {
        // The Surface fills its space with the background color. Through Surface's default content
        // color, it also makes the matching on-color the default for text and icons inside.
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.background,
        ) {
            content()
        }
    }
}
