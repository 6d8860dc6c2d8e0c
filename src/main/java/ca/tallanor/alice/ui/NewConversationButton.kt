/*
 * Renders a text button whose icon is a plus sign, drawn on a 32dp canvas, with an optional ring
 * around it tinted by a context cue color. Both colors are chosen during composition, outside the
 * draw lambda. All sizes inside the canvas come from newConversationIconGeometry, so the glyph
 * scales with the canvas's smaller side.
 */
package ca.tallanor.alice.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

@Composable
fun NewConversationButton(
    enabled: Boolean,
    contextCueColor: Color?,
    description: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Disabled takes priority over the cue, so a disabled button that has a cue still shows a
    // faded onSurface plus.
    val iconColor = when {
        !enabled -> MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f)
        contextCueColor != null -> contextCueColor.copy(alpha = 0.9f)
        else -> MaterialTheme.colorScheme.primary
    }
    // With no cue color there is no ring at all; disabling the button only dims the ring, from
    // 0.46 to 0.18 alpha.
    val ringColor = contextCueColor?.copy(alpha = if (enabled) 0.46f else 0.18f)
    TextButton(
        onClick = onClick,
        enabled = enabled,
        modifier = modifier
            .testTag("new-conversation")
            .semantics { contentDescription = description },
        contentPadding = PaddingValues(horizontal = 5.dp, vertical = 4.dp),
    ) {
        Canvas(
            modifier = Modifier
                .size(32.dp)
                .testTag("new-conversation-glyph"),
        ) {
            val geometry = newConversationIconGeometry(size.width, size.height)
            // A zero-sized canvas gives a zero stroke width, so nothing is drawn.
            if (geometry.plusStroke <= 0f) return@Canvas

            val center = Offset(geometry.centerX, geometry.centerY)
            if (ringColor != null) {
                // The stroke is centered on the radius, so the ring's outer edge sits at 14.5 of
                // the 16 units from center to edge, inside the canvas.
                drawCircle(
                    color = ringColor,
                    radius = geometry.ringRadius,
                    center = center,
                    style = Stroke(width = geometry.ringStroke),
                )
            }

            // Each moveTo starts a separate subpath, so one path holds both arms; each arm spans
            // 16 units across the center.
            val plus = Path().apply {
                moveTo(center.x - geometry.halfArm, center.y)
                lineTo(center.x + geometry.halfArm, center.y)
                moveTo(center.x, center.y - geometry.halfArm)
                lineTo(center.x, center.y + geometry.halfArm)
            }
            drawPath(
                path = plus,
                color = iconColor,
                style = Stroke(width = geometry.plusStroke, cap = StrokeCap.Round),
            )
        }
    }
}
