/*
 * Defines a fixed dark Material 3 palette and a composable wrapper that applies it. The named
 * colors are public so other UI code can reuse the same accents directly, while the scheme built
 * from them stays private and is reached only through AliceTheme.
 */
package ca.tallanor.alice.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val CrystalCyan = Color(0xFF78E8FF)
val CrystalBlue = Color(0xFF78A8FF)
val CrystalPink = Color(0xFFFF8ED8)
val CrystalLavender = Color(0xFFC4ABFF)
val ContextAmber = Color(0xFFFFB74D)
val RecordingRed = Color(0xFFFF3B30)
val StopHoldRed = Color(0xFFC62828)
val AliceNight = Color(0xFF080B14)
val AliceSurface = Color(0xFF0F1422)
val AliceSurfaceRaised = Color(0xFF151B2C)

/**
 * Roles not set here keep darkColorScheme's defaults; each on* color is the content color drawn
 * over its matching role.
 */
private val AliceColors = darkColorScheme(
    primary = CrystalCyan,
    onPrimary = Color(0xFF002029),
    primaryContainer = Color(0xFF123844),
    onPrimaryContainer = Color(0xFFC8F7FF),
    secondary = CrystalPink,
    onSecondary = Color(0xFF3B0028),
    secondaryContainer = Color(0xFF4B203F),
    onSecondaryContainer = Color(0xFFFFD7ED),
    tertiary = CrystalLavender,
    onTertiary = Color(0xFF28194C),
    tertiaryContainer = Color(0xFF34295B),
    onTertiaryContainer = Color(0xFFE7DEFF),
    background = AliceNight,
    onBackground = Color(0xFFF2F2FA),
    surface = AliceSurface,
    onSurface = Color(0xFFF2F2FA),
    surfaceVariant = AliceSurfaceRaised,
    onSurfaceVariant = Color(0xFFC6C9D8),
    outline = Color(0xFF465064),
    outlineVariant = Color(0xFF2A3142)
)

/**
 * Content wrapped in this resolves MaterialTheme.colorScheme lookups to AliceColors.
 */
@Composable
fun AliceTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = AliceColors,
        content = content
    )
}
