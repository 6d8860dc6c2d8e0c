/*
 * Draws two stateless Compose controls for repeating a reply's voice. The first is a compact
 * button that sends the latest reply's message id and the action's mode to the caller. The second
 * is a radio list for picking which repeat mode to use. Neither control keeps state of its own.
 * The caller supplies the action or the current mode and gets taps back through onRepeat or
 * onChange, so a new selection shows only after the caller passes the new mode back in.
 */
package ca.tallanor.alice.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import ca.tallanor.alice.aep.VoiceRepeatAction
import ca.tallanor.alice.aep.VoiceRepeatMode

@Composable
fun LatestReplyVoiceButton(
    action: VoiceRepeatAction?,
    onRepeat: (messageId: String, mode: VoiceRepeatMode) -> Unit,
    modifier: Modifier = Modifier,
) {
    // A null action, or one whose visible is not true, renders nothing at all.
    if (action?.visible != true) return
    // Even a visible action draws nothing without a message id, since onRepeat needs one.
    val messageId = action.messageId ?: return
    val enabled = action.enabled

    // The button stays in the layout when disabled, so it shows as greyed rather than vanishing.
    // The 48dp minimum height keeps a usable touch target, and the test tag lets UI tests find the
    // button.
    TextButton(
        onClick = { onRepeat(messageId, action.mode) },
        enabled = enabled,
        modifier = modifier
            .heightIn(min = 48.dp)
            .testTag("latest-reply-voice")
            .semantics {
                // Screen readers get a fuller sentence than the short visible label. Because this
                // `when` is an expression, it must cover every mode, so a new mode needs its own
                // description here.
                contentDescription = when (action.mode) {
                    VoiceRepeatMode.REPLAY -> "Replay the latest reply's saved audio"
                    VoiceRepeatMode.REGENERATE -> "Regenerate the latest reply's voice using the same words"
                }
            },
        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp),
    ) {
        // The label is a single line and is cut with an ellipsis when space is tight.
        Text(
            text = "↻ ${action.mode.label}",
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

@Composable
fun VoiceRepeatSettings(
    mode: VoiceRepeatMode,
    onChange: (VoiceRepeatMode) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 12.dp)
            .selectableGroup(),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(
            text = "Voice repeat action",
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.SemiBold,
        )
        // Each mode gets one row, in enum order. The whole row is the selectable target, and the
        // RadioButton's null onClick leaves taps to the row, so there is one click target per
        // option.
        VoiceRepeatMode.entries.forEach { item ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .selectable(
                        selected = mode == item,
                        onClick = { onChange(item) },
                        role = Role.RadioButton,
                    )
                    .padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RadioButton(
                    selected = mode == item,
                    onClick = null,
                )
                Column(
                    modifier = Modifier.padding(start = 8.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Both texts test only for REPLAY, so any mode other than REPLAY shows the
                    // regenerate wording.
                    Text(
                        text = if (item == VoiceRepeatMode.REPLAY) "Replay same audio" else "Regenerate voice",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Text(
                        text = if (item == VoiceRepeatMode.REPLAY) "Exact recording · works offline" else "Same words, new rendition · requires connection",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}
