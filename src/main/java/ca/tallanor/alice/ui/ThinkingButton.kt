/*
 * Draws the thinking toggle as a lightbulb icon button whose look and accessibility semantics come
 * from a ThinkingState. The state's isOn, pending, fresh and known flags are read in several
 * separate when-chains: one sets the glyph's alpha, one sets the spoken state description and one
 * sets the toggleable state. Clicks go straight to onClick, and the button accepts them only when
 * both the caller's enabled flag and state.canToggle are true.
 */
package ca.tallanor.alice.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.semantics.toggleableState
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ca.tallanor.alice.aep.ThinkingState

/**
 * The thoughts toggle, drawn as a lightbulb that is lit when thinking is on.
 * Pending and unknown states do not masquerade as off: each is reported to
 * accessibility services with its own state description.
 */
@Composable
fun ThinkingButton(state: ThinkingState, enabled: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val lit = state.isOn
    val tint = if (lit) CrystalCyan else MaterialTheme.colorScheme.onSurface
    // Branch order matters: pending wins over everything, then a non-fresh state is dimmed to 0.38
    // whether lit or not. For example, a lit, fresh, non-pending state with enabled false falls
    // through to 0.7.
    val glyphColor = tint.copy(
        alpha = when {
            state.pending -> 0.65f
            !state.fresh -> 0.38f
            lit && enabled -> 1f
            lit -> 0.7f
            enabled -> 0.6f
            else -> 0.38f
        },
    )
    // The glyph alpha above looks only at enabled, while clickability also requires canToggle.
    IconButton(
        onClick = onClick,
        enabled = enabled && state.canToggle,
        modifier = modifier
            .size(48.dp)
            .testTag("thinking-toggle")
            .semantics {
                role = Role.Switch
                contentDescription = state.description
                // Pending is checked before known, so a pending state is announced as pending even
                // when it is also unknown.
                stateDescription = when {
                    state.pending -> "Pending confirmation from Hermes"
                    !state.known -> "Unknown"
                    lit -> "On"
                    else -> "Off"
                }
                // Pending does not affect this value; only an unknown state maps to Indeterminate.
                toggleableState = when {
                    !state.known -> ToggleableState.Indeterminate
                    lit -> ToggleableState.On
                    else -> ToggleableState.Off
                }
            },
    ) {
        Box(Modifier.size(40.dp), contentAlignment = Alignment.Center) {
            Canvas(Modifier.size(32.dp).testTag("thinking-glyph")) {
                // Glyph is laid out on a 32-unit grid scaled to the canvas.
                val u = size.minDimension / 32f
                // The outline starts at the bottom left (11,22), bulges out to x=8 and x=24 with
                // its top at y=4, and ends at (21,22); close() joins the two ends with a straight
                // line across the bottom.
                val bulb = Path().apply {
                    moveTo(11f * u, 22f * u)
                    lineTo(11f * u, 20f * u)
                    cubicTo(11f * u, 18f * u, 8f * u, 17f * u, 8f * u, 12f * u)
                    cubicTo(8f * u, 7.6f * u, 11.6f * u, 4f * u, 16f * u, 4f * u)
                    cubicTo(20.4f * u, 4f * u, 24f * u, 7.6f * u, 24f * u, 12f * u)
                    cubicTo(24f * u, 17f * u, 21f * u, 18f * u, 21f * u, 20f * u)
                    lineTo(21f * u, 22f * u)
                    close()
                }
                if (lit) {
                    // copy replaces the alpha rather than scaling it, so the lit fill is always
                    // 0.14 regardless of the outline's alpha.
                    drawPath(bulb, glyphColor.copy(alpha = 0.14f))
                }
                drawPath(bulb, color = glyphColor, style = Stroke(width = 1.7f * u, cap = StrokeCap.Round))
                fun line(x1: Float, y1: Float, x2: Float, y2: Float) = drawLine(
                    color = glyphColor, start = Offset(x1 * u, y1 * u), end = Offset(x2 * u, y2 * u),
                    strokeWidth = 1.7f * u, cap = StrokeCap.Round,
                )
                // The two strokes below the bulb form its base and are drawn in every state.
                line(11f, 25f, 21f, 25f)
                line(13f, 28f, 19f, 28f)
                // Seven short ray strokes appear around the bulb only when it is lit.
                if (lit) {
                    line(16f, 1f, 16f, 1.8f); line(4f, 4f, 5.5f, 5.5f); line(26.5f, 5.5f, 28f, 4f)
                    line(2f, 12f, 4f, 12f); line(28f, 12f, 30f, 12f)
                    line(3.5f, 20f, 5.5f, 18.5f); line(26.5f, 18.5f, 28.5f, 20f)
                }
            }
            // The pending ring (38dp) encircles the 32dp glyph inside the 40dp box, and it
            // replaces the "?" marker when a state is both pending and unknown.
            if (state.pending) {
                CircularProgressIndicator(
                    modifier = Modifier.size(38.dp).testTag("thinking-pending"),
                    color = tint,
                    strokeWidth = 1.5.dp,
                )
            } else if (!state.known) {
                Text(
                    "?",
                    modifier = Modifier.align(Alignment.BottomEnd).testTag("thinking-unknown"),
                    color = glyphColor,
                    fontSize = 12.sp,
                )
            }
        }
    }
}
