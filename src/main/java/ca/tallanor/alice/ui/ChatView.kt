package ca.tallanor.alice.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import ca.tallanor.alice.AliceAppState
import ca.tallanor.alice.AliceViewModel
import ca.tallanor.alice.aep.AgentWorkState
import ca.tallanor.alice.aep.AudioInputState
import ca.tallanor.alice.aep.InteractionModel
import ca.tallanor.alice.aep.VoiceRepeatAction
import ca.tallanor.alice.camera.AliceCameraCapture
import ca.tallanor.alice.latestVoiceReplyRowId
import ca.tallanor.alice.net.ImageDraft
import ca.tallanor.alice.projectPersistedConversationRows

/**
 * The conversation history, newest at the bottom, with a composer: camera, gallery, talk, the
 * message field and Send.
 */
@Composable
internal fun ChatView(
    viewModel: AliceViewModel,
    state: AliceAppState,
    interaction: InteractionModel,
    draft: ImageDraft?,
    repeatAction: VoiceRepeatAction,
    startVoice: () -> Boolean,
) {
    val context = LocalContext.current
    val history = state.conversationHistory
    val rows = remember(history.messages, state.session.work) {
        projectPersistedConversationRows(history.messages, state.session.work == AgentWorkState.PROCESSING)
    }
    val voiceRowId = remember(history.messages, state.lastFinalMessageId) {
        latestVoiceReplyRowId(history.messages, state.lastFinalMessageId)
    }
    val loadImage = remember(viewModel) { LoadImageAction(viewModel) }
    var text by rememberSaveable { mutableStateOf("") }
    var captureUri by rememberSaveable { mutableStateOf<Uri?>(null) }
    val camera = rememberLauncherForActivityResult(CameraCaptureContract()) { saved ->
        val uri = captureUri ?: return@rememberLauncherForActivityResult
        captureUri = null
        if (saved && AliceCameraCapture.isValid(context, uri)) viewModel.attachImage(uri) else AliceCameraCapture.discard(context, uri)
    }
    val gallery = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) viewModel.attachImage(uri)
    }
    ResumedVisibilityEffect(true, viewModel::noteConversationVisible)
    val listState = rememberLazyListState()
    val atNewest by remember { derivedStateOf { listState.firstVisibleItemIndex == 0 } }
    // Asked while composing, before the new row is laid out: a list showing its newest end follows
    // a new row, and one scrolled up to older rows stays where it is.
    remember(rows.lastOrNull()?.id) { if (atNewest) listState.requestScrollToItem(0) }
    Column(Modifier.fillMaxSize()) {
        // Reversed, so the newest row sits at the bottom and older rows load in above it.
        LazyColumn(Modifier.weight(1f).fillMaxWidth().testTag("history"), listState, reverseLayout = true) {
            items(rows.asReversed(), key = { it.id }) { row ->
                val user = row.role == "user"
                Column(
                    Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp).testTag("history-row-${row.id}"),
                    horizontalAlignment = if (user) Alignment.End else Alignment.Start,
                ) {
                    if (user) {
                        Text(
                            row.content,
                            Modifier
                                .background(MaterialTheme.colorScheme.primaryContainer, RoundedCornerShape(12.dp))
                                .padding(10.dp),
                        )
                    } else {
                        AssistantMarkdown(row.content, Modifier.alpha(if (row.interim) 0.6f else 1f))
                    }
                    row.attachments.forEach { PersistedImage(it.imageId, loadImage) }
                    if (row.id == voiceRowId) LatestReplyVoiceButton(repeatAction, RepeatLatestReplyAction(viewModel))
                }
            }
            if (history.hasMore) {
                item {
                    TextButton(
                        onClick = LoadOlderConversationHistoryAction(viewModel),
                        enabled = !history.loadingOlder,
                        modifier = Modifier.fillMaxWidth().testTag("load-older"),
                    ) { Text("Load older") }
                }
            }
        }
        history.error?.let { Text(it, Modifier.padding(horizontal = 12.dp), color = MaterialTheme.colorScheme.error) }
        StagedImageRow(draft, RemoveImageAction(viewModel), RetryImageUploadAction(viewModel), Modifier.fillMaxWidth().padding(8.dp))
        if (interaction.showStop) {
            InteractionStopBar(
                state,
                interaction,
                StopCurrentTaskAction(viewModel),
                CheckLifecycleStatusAction(viewModel),
                Modifier.padding(horizontal = 8.dp),
            )
        }
        Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp)) {
            TextButton(onClick = {
                AliceCameraCapture.cleanExpired(context)
                // create throws when the private cache or the provider refuses; then nothing opens.
                runCatching { AliceCameraCapture.create(context) }.onSuccess {
                    captureUri = it
                    camera.launch(it)
                }
            }, modifier = Modifier.testTag("attach-camera")) { Text("Camera") }
            TextButton(
                onClick = { gallery.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                modifier = Modifier.testTag("attach-gallery"),
            ) { Text("Photo") }
            if (state.session.audioInput == AudioInputState.RECORDING) {
                TextButton(onClick = FinishVoiceInputAction(viewModel), modifier = Modifier.testTag("talk-done")) { Text("Done") }
                if (interaction.cancelRecording) {
                    TextButton(onClick = CancelVoiceInputAction(viewModel), modifier = Modifier.testTag("talk-cancel")) { Text("Cancel") }
                }
            } else {
                TextButton(onClick = { startVoice() }, enabled = interaction.canTalk, modifier = Modifier.testTag("talk")) { Text("Talk") }
            }
        }
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                text,
                { text = it },
                Modifier.weight(1f).testTag("message-input"),
                label = { Text("Message") },
                maxLines = 4,
            )
            val send = SendTextAction(viewModel)
            Button(
                onClick = { if (send(text)) text = "" },
                enabled = text.isNotBlank(),
                modifier = Modifier.padding(start = 8.dp).testTag("send"),
            ) { Text("Send") }
        }
    }
}
