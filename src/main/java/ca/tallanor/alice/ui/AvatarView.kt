package ca.tallanor.alice.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import ca.tallanor.alice.AliceAppState
import ca.tallanor.alice.AliceViewModel
import ca.tallanor.alice.aep.AudioInputState
import ca.tallanor.alice.aep.InteractionModel
import ca.tallanor.alice.aep.VoiceRepeatAction
import ca.tallanor.alice.data.VoiceInputMode
import ca.tallanor.alice.net.ImageDraft
import kotlinx.coroutines.delay

/**
 * Alice's portrait: tap or hold it to talk, the latest exchange and any pending question over its
 * top, the staged image and the stop (or cancel-recording) strip over its bottom.
 */
@Composable
internal fun AvatarView(
    viewModel: AliceViewModel,
    state: AliceAppState,
    interaction: InteractionModel,
    draft: ImageDraft?,
    voiceInputMode: VoiceInputMode,
    autoHide: Boolean,
    repeatAction: VoiceRepeatAction,
    startVoice: () -> Boolean,
) {
    val session = state.session
    val stripPx = with(LocalDensity.current) { 56.dp.toPx() }
    val contextualVisible = rememberUpdatedState(interaction.showStop || interaction.cancelRecording)
    val talk: () -> Unit = { startVoice() }
    val tap = rememberUpdatedState(if (session.audioInput == AudioInputState.RECORDING) FinishVoiceInputAction(viewModel) else talk)
    val holdStart = rememberUpdatedState(startVoice)
    val holdCancel = rememberUpdatedState(CancelVoiceInputAction(viewModel))
    val holdEnd = rememberUpdatedState(FinishVoiceInputAction(viewModel))
    Box(Modifier.fillMaxSize()) {
        AliceAvatarSurface(
            session.presentation.expression,
            session.presentation.revision,
            session.activity,
            session.presentation.cue,
            Modifier
                .fillMaxSize()
                .testTag("alice-avatar")
                .pointerInput(voiceInputMode, stripPx) {
                    awaitEachGesture {
                        alicePortraitGesture(stripPx, voiceInputMode, contextualVisible, tap, holdStart, holdCancel, holdEnd)
                    }
                },
        )
        // Its scroll ends above the 56 dp stop strip, so the strip never covers the question's last controls.
        Column(
            Modifier.align(Alignment.TopCenter).fillMaxWidth().padding(bottom = 56.dp).verticalScroll(rememberScrollState()).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            LatestExchange(viewModel, state, autoHide, repeatAction)
            PendingQuestion(viewModel, state, voiceInputMode)
        }
        Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth()) {
            StagedImageRow(draft, RemoveImageAction(viewModel), RetryImageUploadAction(viewModel), Modifier.fillMaxWidth().padding(8.dp))
            if (interaction.showStop) {
                InteractionStopBar(state, interaction, StopCurrentTaskAction(viewModel), CheckLifecycleStatusAction(viewModel), shape = AvatarStopBarShape)
            } else if (interaction.cancelRecording) {
                OutlinedButton(
                    onClick = CancelVoiceInputAction(viewModel),
                    modifier = Modifier.fillMaxWidth().height(56.dp).testTag("cancel-recording"),
                ) { Text("Cancel recording") }
            }
        }
    }
}

/**
 * The latest user text and reply (the live caption while there is one). With auto-hide it goes
 * after the linger, which a press on it restarts; the session hears whether it is shown.
 */
@Composable
private fun LatestExchange(viewModel: AliceViewModel, state: AliceAppState, autoHide: Boolean, repeatAction: VoiceRepeatAction) {
    val reply = state.caption.ifBlank { state.lastAliceText }
    val linger = remember { mutableStateOf(8_000L) }
    val interactionRevision = remember { mutableStateOf(0L) }
    var lingering by remember { mutableStateOf(true) }
    LaunchedEffect(state.lastUserText, reply, interactionRevision.value, autoHide) {
        lingering = true
        if (autoHide) {
            delay(linger.value)
            lingering = false
        }
    }
    val shown = lingering && (state.lastUserText.isNotBlank() || reply.isNotBlank())
    ResumedVisibilityEffect(shown, viewModel::noteExchangeVisible)
    if (!shown) return
    Card(
        Modifier
            .fillMaxWidth()
            .testTag("avatar-exchange")
            .pointerInput(Unit) { awaitEachGesture { avatarConversationGesture(linger, interactionRevision) } },
    ) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            if (state.lastUserText.isNotBlank()) {
                Text(state.lastUserText, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            }
            if (reply.isNotBlank()) AssistantMarkdown(reply)
            LatestReplyVoiceButton(repeatAction, RepeatLatestReplyAction(viewModel))
        }
    }
}

/** A pending clarification: the compact banner, or the card once expanded; the draft survives recreation. */
@Composable
private fun PendingQuestion(viewModel: AliceViewModel, state: AliceAppState, voiceInputMode: VoiceInputMode) {
    val pending = state.pendingClarify ?: return
    var saved by rememberSaveable(stateSaver = ClarificationDraftSaver) { mutableStateOf(ClarificationDraft()) }
    val draft = saved.forPrompt(pending.clarifyId, pending.choices, pending.multiSelect)
    if (!draft.expanded) {
        PendingInputBanner(state, onShowQuestion = { saved = draft.copy(expanded = true) }, onCancelTask = StopCurrentTaskAction(viewModel))
        return
    }
    PendingInputCard(
        state = state,
        draft = draft,
        onDraftChange = { saved = it },
        onChoose = { viewModel.respondClarify(pending.clarifyId, it) },
        onChooseMultiple = { viewModel.respondClarifyChoices(pending.clarifyId, it) },
        onPlay = PlayClarifyQuestionAction(viewModel),
        onCancelTask = StopCurrentTaskAction(viewModel),
        voiceHint = if (voiceInputMode == VoiceInputMode.HOLD) "Or hold Alice and answer aloud." else "Or tap Alice and answer aloud.",
        offerTyping = true,
        onSendText = {
            if (viewModel.sendClarificationText(pending.clarifyId, draft.text)) saved = draft.copy(text = "", typing = false)
        },
    )
}
