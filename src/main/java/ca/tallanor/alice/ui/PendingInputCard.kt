/*
 * Shows the pending clarification question from AliceAppState in two forms: a full card with the
 * question, its choices, an optional typed answer and playback, and a compact banner. Both draw
 * nothing when state.pendingClarify is null. Neither keeps state of its own. The card reads choice
 * selections, the typing flag and the answer text from the ClarificationDraft it is given, and
 * reports each edit as a new copy through onDraftChange, so the caller owns the draft and must
 * pass the updated one back. Answers leave through onChoose, onChooseMultiple and onSendText, and
 * the banner's button returns control to the caller through onShowQuestion.
 */
package ca.tallanor.alice.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ca.tallanor.alice.AliceAppState
import ca.tallanor.alice.PendingClarifyUi
import ca.tallanor.alice.aep.AudioInputState
import ca.tallanor.alice.aep.AudioOutputState
import ca.tallanor.alice.aep.ConnectionState

/**
 * Foreground companion to [PendingInputBanner]. It shows the complete question, its choices and
 * the typed answer, while the banner is the compact state indicator.
 */
@Composable
fun PendingInputCard(
    state: AliceAppState,
    draft: ClarificationDraft,
    onDraftChange: (ClarificationDraft) -> Unit,
    onChoose: (String) -> Unit,
    onChooseMultiple: (List<String>) -> Unit,
    onPlay: () -> Unit,
    onCancelTask: () -> Unit,
    voiceHint: String,
    modifier: Modifier = Modifier,
    /** the keyboard action calls [onSendText] like the send button */
    offerTyping: Boolean = false,
    onSendText: () -> Unit = {},
) {
    // With no pending question the card returns before composing anything, so the caller can place
    // it without checking first.
    val pending = state.pendingClarify ?: return
    val connected = state.session.connection == ConnectionState.READY
    val recording = state.session.audioInput == AudioInputState.RECORDING
    val sending = pending.answerInFlight
    // One flag gates every answer control. For example, while connected and recording it is false,
    // and the choices, Continue, typing and play are all disabled until recording stops.
    val interactive = connected && !recording && !sending && !state.interaction().lifecycleBlocked
    // Selected choices are derived from the draft on each recomposition, so the Continue label and
    // the list passed to onChooseMultiple always match the current checkboxes.
    val selectedChoices = draft.selectedChoices()
    Card(
        modifier = modifier.fillMaxWidth().testTag("clarification-card"),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "Alice is asking",
                    style = MaterialTheme.typography.labelLarge,
                    color = CrystalPink,
                    modifier = Modifier.weight(1f).semantics { heading() }
                )
                // Hide changes only expanded and typing on the copied draft, so typed text and
                // checked choices survive when the card is shown again.
                TextButton(onClick = {
                    onDraftChange(draft.copy(expanded = false, typing = false))
                }) { Text("Hide") }
            }
            // Wrapping the question lets the user select and copy its text.
            SelectionContainer {
                AssistantMarkdown(
                    pending.question,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            // The hint, the choice rows and Continue appear only when the question has choices;
            // otherwise the user answers by voice or typing.
            if (pending.choices.isNotEmpty()) {
                Text(
                    text = if (pending.multiSelect) {
                        "Choose one or more, then Continue."
                    } else {
                        "Tap a choice to answer."
                    },
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // The index names each row's test tag and, in multi-select, keys the selection;
                // single-select passes the choice text itself to onChoose.
                pending.choices.forEachIndexed { index, choice ->
                    if (pending.multiSelect) {
                        // Selection is stored by position in draft.selectedIndices, not by choice
                        // text, so two identical choices can be checked separately.
                        val checked = index in draft.selectedIndices
                        // The whole row is the toggle target with the checkbox role, so tapping
                        // the label also flips the box and accessibility services see a single
                        // checkbox.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 48.dp)
                                .testTag("clarification-choice-$index")
                                .toggleable(
                                    value = checked,
                                    enabled = interactive,
                                    role = Role.Checkbox,
                                    onValueChange = { onDraftChange(draft.toggle(index)) },
                                )
                                .padding(horizontal = 8.dp, vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            // The null callback leaves clicks to the row's toggleable, so one tap
                            // is not handled twice.
                            Checkbox(
                                checked = checked,
                                onCheckedChange = null,
                                enabled = interactive,
                            )
                            // Text has no enabled state, so 0.38 alpha is applied by hand to make
                            // the label look disabled along with its checkbox.
                            Text(
                                text = markdownToPlainLabel(choice),
                                modifier = Modifier.weight(1f),
                                color = MaterialTheme.colorScheme.onSurface.copy(
                                    alpha = if (interactive) 1f else 0.38f,
                                ),
                            )
                        }
                    } else {
                        // In single-select mode a tap answers at once; there is no separate
                        // confirm step.
                        OutlinedButton(
                            onClick = { onChoose(choice) },
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 48.dp)
                                .testTag("clarification-choice-$index"),
                            enabled = interactive,
                        ) {
                            Text(
                                text = markdownToPlainLabel(choice),
                                modifier = Modifier.fillMaxWidth()
                            )
                        }
                    }
                }
                // Continue is enabled only when at least one choice is checked, and it shows the
                // count, for example "Continue (2)" with two boxes ticked.
                if (pending.multiSelect) {
                    Button(
                        onClick = { onChooseMultiple(selectedChoices) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp)
                            .testTag("clarification-continue"),
                        enabled = interactive && selectedChoices.isNotEmpty(),
                    ) {
                        Text(
                            if (selectedChoices.isEmpty()) {
                                "Continue"
                            } else {
                                "Continue (${selectedChoices.size})"
                            }
                        )
                    }
                }
            }
            // The first true branch wins. A lost connection shows the reconnect text even while
            // recording or sending, and voiceHint appears only when none of these apply.
            Text(
                text = when {
                    !connected -> "Reconnect to answer. Your selections stay here."
                    recording -> "Listening…"
                    sending -> "Sending your answer…"
                    else -> voiceHint
                },
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Only failures of the answer itself are shown on the card.
            state.session.lastError
                ?.takeIf {
                    // Only these two error codes are shown here. Any other lastError is left for
                    // other UI.
                    it.code == "clarify_response_failed" || it.code == "text_too_large"
                }
                ?.let { failure ->
                    Text(
                        text = failure.message,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.error,
                    )
                }
            // Typing controls exist only when the caller sets offerTyping. Otherwise the card
            // offers choices and voice alone.
            if (offerTyping) {
                if (draft.typing) {
                    // Focus the answer field again for each new question.
                    val requester = remember(pending.clarifyId) { FocusRequester() }
                    LaunchedEffect(pending.clarifyId) {
                        if (interactive) requester.requestFocus()
                    }
                    // The Send key repeats the Send button's guard, so blank text such as three
                    // spaces is never passed to onSendText.
                    OutlinedTextField(
                        value = draft.text,
                        onValueChange = { onDraftChange(draft.copy(text = it)) },
                        modifier = Modifier.fillMaxWidth().focusRequester(requester)
                            .testTag("clarification-answer"),
                        enabled = interactive,
                        label = { Text("Your answer") },
                        minLines = 1,
                        maxLines = 4,
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                        keyboardActions = KeyboardActions(
                            onSend = { if (interactive && draft.text.isNotBlank()) onSendText() },
                        ),
                    )
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.Top,
                        horizontalArrangement = Arrangement.SpaceBetween,
                    ) {
                        // Cancel leaves typing mode but keeps draft.text, so reopening the field
                        // shows the earlier answer.
                        TextButton(onClick = {
                            onDraftChange(draft.copy(typing = false))
                        }) { Text("Cancel") }
                        Button(
                            onClick = onSendText,
                            enabled = interactive && draft.text.isNotBlank(),
                        ) { Text("Send answer") }
                    }
                } else {
                    // Typing mode starts only from this button, which is disabled under the same
                    // conditions as every other answer control.
                    OutlinedButton(
                        onClick = { onDraftChange(draft.copy(typing = true)) },
                        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                        enabled = interactive,
                    ) { Text("Type answer") }
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Play also needs audio output to be STOPPED, so it stays disabled while output is
                // in any other state, even when the card is otherwise interactive.
                val canPlay = interactive && state.session.audioOutput == AudioOutputState.STOPPED
                TextButton(onClick = onPlay, enabled = canPlay) {
                    // The label switches once the question has been heard. It does not change what
                    // onPlay is given.
                    Text(if (pending.heard) "Play again" else "Play question")
                }
            }
        }
    }
}

/**
 * Compact banner for the same pending question. It only reports status and offers to reopen the
 * full card; answering happens on the card. Unlike the card, it does not check the connection, so
 * it shows the same text whether connected or not.
 */
@Composable
fun PendingInputBanner(
    state: AliceAppState,
    onShowQuestion: () -> Unit,
    onCancelTask: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val pending = state.pendingClarify ?: return
    val recording = state.session.audioInput == AudioInputState.RECORDING
    val sending = pending.answerInFlight
    Card(
        modifier = modifier.fillMaxWidth().testTag("clarification-banner"),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Recording takes priority over sending. When neither applies, the banner shows
                // the waiting text.
                Text(
                    text = when {
                        recording -> "Listening to your answer…"
                        sending -> "Sending your answer…"
                        else -> "Alice is waiting for your answer"
                    },
                    style = MaterialTheme.typography.labelLarge,
                    color = CrystalPink,
                    modifier = Modifier.weight(1f)
                )
                // The spinner appears only while an answer is in flight, not while recording.
                if (sending) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp),
                        strokeWidth = 2.dp
                    )
                }
            }
            // The question is reduced to a plain label and cut to two lines with an ellipsis, so
            // long markdown does not stretch the banner.
            Text(
                text = markdownToPlainLabel(pending.question), style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // Show question is disabled while recording or sending, so the full card cannot be
                // reopened in the middle of an answer.
                TextButton(onClick = onShowQuestion, enabled = !recording && !sending) {
                    Text("Show question")
                }
            }
        }
    }
}
