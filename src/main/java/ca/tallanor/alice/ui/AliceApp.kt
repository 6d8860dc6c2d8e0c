package ca.tallanor.alice.ui

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ca.tallanor.alice.AliceAppState
import ca.tallanor.alice.AliceViewModel
import ca.tallanor.alice.aep.AliceActivity
import ca.tallanor.alice.aep.ConnectionState
import ca.tallanor.alice.aep.InteractionModel
import ca.tallanor.alice.voiceRepeatAction
import kotlinx.coroutines.delay
import kotlin.math.roundToInt

/**
 * The root screen: top bar, then the pairing form while unpaired, else the chosen [PrimaryView];
 * the settings view replaces the content while open. Preferences the views read are read again
 * whenever settings opens or closes, the only place that changes them.
 */
@Composable
fun AliceApp(viewModel: AliceViewModel) {
    val context = LocalContext.current
    val stateHolder = viewModel.state.collectAsStateWithLifecycle()
    val state = stateHolder.value
    val visualState by viewModel.visualState.collectAsStateWithLifecycle()
    val imageDraft by viewModel.imageDraft.collectAsStateWithLifecycle()
    val interaction = state.interaction()
    var view by rememberSaveable { mutableStateOf(PrimaryView.AVATAR) }
    var settingsOpen by rememberSaveable { mutableStateOf(false) }
    var confirmNew by remember { mutableStateOf(false) }
    val voiceInputMode = remember(settingsOpen) { viewModel.voiceInputMode() }
    val repeatAction = state.voiceRepeatAction(
        remember(settingsOpen) { viewModel.voiceRepeatMode() },
        remember(settingsOpen) { viewModel.voiceOutputEnabled() },
    )
    val autoHide = remember(settingsOpen) { viewModel.avatarMessagesAutoHide() }
    val amber = remember(settingsOpen) { viewModel.contextWarningAmberPercent() }
    val red = remember(settingsOpen) { viewModel.contextWarningRedPercent() }

    val hasMicPermission = remember {
        mutableStateOf(context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
    }
    val micPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        hasMicPermission.value = it
    }
    val startVoice = StartVoiceInputAction(viewModel, micPermission, stateHolder, hasMicPermission)

    // The session asks for location access by raising the request id; each id is asked once.
    val locationPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        viewModel.onLocationPermissionResult()
    }
    var handledLocationRequest by rememberSaveable { mutableLongStateOf(state.locationPermissionRequestId) }
    LaunchedEffect(state.locationPermissionRequestId) {
        if (state.locationPermissionRequestId != handledLocationRequest) {
            handledLocationRequest = state.locationPermissionRequestId
            locationPermission.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
        }
    }
    // Keeps day/night lighting current.
    LaunchedEffect(Unit) {
        while (true) {
            viewModel.refreshVisualsForTime()
            delay(60_000L)
        }
    }
    BackHandler(enabled = settingsOpen) { settingsOpen = false }
    // The shown view's own ResumedVisibilityEffect reports true; the views not shown are reported hidden.
    LaunchedEffect(view, settingsOpen) {
        if (settingsOpen || view != PrimaryView.CHAT) viewModel.noteConversationVisible(false)
        if (settingsOpen || view != PrimaryView.AVATAR) viewModel.noteExchangeVisible(false)
    }

    val ready = state.session.connection == ConnectionState.READY
    val contextPercent = state.conversationHistory.metrics.contextPercent
    val contextCue = when {
        contextPercent == null -> null
        contextPercent >= red -> RecordingRed
        contextPercent >= amber -> ContextAmber
        else -> null
    }
    // A new resolver per catalog state, so a shown avatar resolves its frame again when the pack or
    // lighting changes (a bound reference to the same method would compare equal and change nothing).
    val visualResolver = remember(visualState) {
        { expression: String, revision: Long, activity: AliceActivity -> viewModel.resolveVisualFrame(expression, revision, activity) }
    }
    AliceTheme {
        CompositionLocalProvider(
            LocalAliceVisualResolver provides visualResolver,
            LocalAliceIdleVideoSettings provides visualState.idleVideoSettings,
        ) {
            Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                Column(Modifier.fillMaxSize().safeDrawingPadding()) {
                    SharedTopBarLayout(
                        header = { modifier ->
                            Column(
                                modifier
                                    .clickable(enabled = !ready, onClick = viewModel::reconnect)
                                    .testTag("connection-header"),
                            ) {
                                Text(state.profile.label, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleSmall)
                                Text(
                                    state.session.connection.name.lowercase(),
                                    maxLines = 1,
                                    style = MaterialTheme.typography.labelSmall,
                                    color = if (ready) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error,
                                )
                            }
                        },
                        views = {
                            PrimaryView.entries.forEach { entry ->
                                val selected = !settingsOpen && view == entry
                                Text(
                                    entry.name.lowercase().replaceFirstChar { it.uppercase() },
                                    modifier = Modifier
                                        .selectable(selected = selected, role = Role.Tab) {
                                            view = entry
                                            settingsOpen = false
                                        }
                                        .padding(horizontal = 6.dp, vertical = 10.dp)
                                        .testTag("view-${entry.name.lowercase()}"),
                                    color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.labelLarge,
                                )
                            }
                        },
                        actions = {
                            ThinkingButton(state.thinking, enabled = ready && !interaction.lifecycleBlocked, onClick = viewModel::toggleThinking)
                            NewConversationButton(
                                enabled = interaction.canStartNew,
                                contextCueColor = contextCue,
                                description = "New conversation" + (contextPercent?.let { ", context ${it.roundToInt()}% used" } ?: ""),
                                onClick = { if (interaction.confirmNew) confirmNew = true else viewModel.newConversation() },
                            )
                            IconButton(
                                onClick = { settingsOpen = !settingsOpen },
                                modifier = Modifier.testTag("settings-button").semantics { contentDescription = "Settings" },
                            ) { Text("⚙", fontSize = 20.sp) }
                        },
                    )
                    Box(Modifier.weight(1f).fillMaxWidth()) {
                        when {
                            settingsOpen -> SettingsView(viewModel, state, visualState)
                            !state.tokenPresent -> PairingForm(state, viewModel::pairWithCode, Modifier.padding(16.dp))
                            view == PrimaryView.AVATAR ->
                                AvatarView(viewModel, state, interaction, imageDraft, voiceInputMode, autoHide, repeatAction, startVoice)
                            view == PrimaryView.CHAT -> ChatView(viewModel, state, interaction, imageDraft, repeatAction, startVoice)
                            else -> MusicScreen()
                        }
                    }
                }
            }
            if (confirmNew) {
                AlertDialog(
                    onDismissRequest = { confirmNew = false },
                    confirmButton = {
                        TextButton(onClick = {
                            confirmNew = false
                            viewModel.newConversation()
                        }) { Text("Start new") }
                    },
                    dismissButton = { TextButton(onClick = { confirmNew = false }) { Text("Cancel") } },
                    title = { Text("Start a new conversation?") },
                    text = { Text("Alice is still busy; starting over stops what she is doing.") },
                )
            }
        }
    }
}

/** The stop bar wired to the interaction flags; the target key resets it for each turn or operation. */
@Composable
internal fun InteractionStopBar(
    state: AliceAppState,
    interaction: InteractionModel,
    onStop: () -> Unit,
    onCheckStatus: () -> Unit,
    modifier: Modifier = Modifier,
    shape: Shape = StandaloneStopBarShape,
) = HoldToStopBar(
    enabled = interaction.canStop,
    stopping = interaction.lifecycleBlocked,
    status = interaction.status,
    checkStatus = interaction.checkStatus,
    targetKey = state.session.currentTurnId ?: state.session.control.operationId,
    onStop = onStop,
    onCheckStatus = onCheckStatus,
    modifier = modifier,
    shape = shape,
)

/**
 * Reports [visible] each time the screen resumes and false when it pauses. A change of [visible]
 * re-adds the observer, which the lifecycle brings up to RESUMED again, so the change is reported.
 */
@Composable
internal fun ResumedVisibilityEffect(visible: Boolean, report: (Boolean) -> Unit) {
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner, visible) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) report(visible) else if (event == Lifecycle.Event.ON_PAUSE) report(false)
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        AvatarConversationDisposable(lifecycleOwner, observer)
    }
}
