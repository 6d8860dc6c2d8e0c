/*
 * Builds one scrolling settings page from the view model, the app state and the visual catalog
 * state, with a heading per section. Text fields hold local drafts that reach the view model only
 * when their button is pressed, while switches and radio choices call the view model at once.
 * Drafts remembered with a key are reseeded whenever that key changes; unkeyed ones keep their
 * first value until this page leaves composition. Private helpers draw headings, text fields,
 * switch rows and radio rows, and convert between minutes and HH:MM text.
 */
package ca.tallanor.alice.ui

import android.content.Intent
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.compose.currentStateAsState
import ca.tallanor.alice.AliceAppState
import ca.tallanor.alice.AliceViewModel
import ca.tallanor.alice.assistant.AssistantRole
import ca.tallanor.alice.data.VoiceInputMode
import ca.tallanor.alice.visual.VisualLightingMode
import ca.tallanor.alice.visual.VisualPackCatalogState
import ca.tallanor.alice.visual.VisualSelectionMode
import java.util.Date
import kotlin.math.roundToInt

/**
 * One plain page for the settings the other views don't reach. Preference getters are read back
 * after each setter, since the preferences clamp what they store; pack, lighting and idle-video
 * values come back through the catalog state.
 */
@Composable
internal fun SettingsView(viewModel: AliceViewModel, state: AliceAppState, visual: VisualPackCatalogState) {
    // Used to start the system notification-access and assistant settings screens.
    val context = LocalContext.current
    // Re-read on every lifecycle change, so a return from a system settings screen shows its effect.
    val lifecycleState by LocalLifecycleOwner.current.lifecycle.currentStateAsState()
    // The picker returns a null uri when the user cancels, and then nothing is imported.
    val importPack = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) viewModel.importVisualPack(uri)
    }
    // Keyed on Unit, so it runs once each time the page enters composition and not on
    // recomposition.
    LaunchedEffect(Unit) { viewModel.refreshLocationSettings() }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp).testTag("settings"),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("Settings", style = MaterialTheme.typography.headlineSmall)

        Heading("Pairing")
        // A null pairedPrincipal is shown as "unknown".
        if (state.tokenPresent) {
            Text("Paired as ${state.pairedPrincipal ?: "unknown"} with ${state.profile.serverUrl}")
            Button(onClick = viewModel::clearPairing) { Text("Unpair") }
        } else {
            PairingForm(state, viewModel::pairWithCode)
        }

        Heading("Profile")
        // Keyed on state.profile, so these drafts are replaced by the stored values whenever the
        // profile object changes, and any unsaved edits go with them.
        var label by remember(state.profile) { mutableStateOf(state.profile.label) }
        var conversation by remember(state.profile) { mutableStateOf(state.profile.conversation) }
        // Unkeyed, so the last save result stays on screen until the next press.
        var profileMessage by remember { mutableStateOf<String?>(null) }
        Field("Label", label) { label = it }
        Field("Conversation", conversation) { conversation = it }
        // The copy keeps every other profile field, such as the server URL, and replaces only
        // label and conversation; the Boolean from saveProfile picks the message.
        Button(onClick = {
            val saved = viewModel.saveProfile(state.profile.copy(label = label, conversation = conversation))
            profileMessage = if (saved) "Profile saved" else "Profile not saved"
        }) { Text("Save profile") }
        profileMessage?.let { Text(it) }

        Heading("Voice")
        // Read once, then refreshed only by this page's own setter, so a change made elsewhere
        // shows only after the page is composed again.
        var inputMode by remember { mutableStateOf(viewModel.voiceInputMode()) }
        // Any mode other than TAP is labelled as hold to talk.
        Choices(VoiceInputMode.entries, inputMode, { if (it == VoiceInputMode.TAP) "Tap to talk" else "Hold to talk" }) {
            viewModel.setVoiceInputMode(it)
            inputMode = viewModel.voiceInputMode()
        }
        var voiceOutput by remember { mutableStateOf(viewModel.voiceOutputEnabled()) }
        SwitchRow("Spoken replies", voiceOutput) {
            viewModel.setVoiceOutputEnabled(it)
            voiceOutput = viewModel.voiceOutputEnabled()
        }
        var repeatMode by remember { mutableStateOf(viewModel.voiceRepeatMode()) }
        VoiceRepeatSettings(repeatMode) {
            viewModel.setVoiceRepeatMode(it)
            repeatMode = viewModel.voiceRepeatMode()
        }

        Heading("Display")
        var autoHide by remember { mutableStateOf(viewModel.avatarMessagesAutoHide()) }
        SwitchRow("Hide messages over Alice after a while", autoHide) {
            viewModel.setAvatarMessagesAutoHide(it)
            autoHide = viewModel.avatarMessagesAutoHide()
        }
        // Kept as text so partial input can be shown; it is parsed only when the button is
        // pressed.
        var amber by remember { mutableStateOf(viewModel.contextWarningAmberPercent().toString()) }
        var red by remember { mutableStateOf(viewModel.contextWarningRedPercent().toString()) }
        Field("Context amber %", amber, number = true) { amber = it }
        Field("Context red %", red, number = true) { red = it }
        // A field that does not parse, such as "" or "7a", sends that threshold's current value
        // instead. Both fields are then rewritten from the getters, so they show what was stored
        // rather than what was typed.
        Button(onClick = {
            viewModel.setContextWarningThresholds(
                amber.toIntOrNull() ?: viewModel.contextWarningAmberPercent(),
                red.toIntOrNull() ?: viewModel.contextWarningRedPercent(),
            )
            amber = viewModel.contextWarningAmberPercent().toString()
            red = viewModel.contextWarningRedPercent().toString()
        }) { Text("Set context thresholds") }

        Heading("Appearance")
        // The lighting name is lowercased for display.
        Text("Showing ${visual.activePackName}, ${visual.activeLighting.name.lowercase()}")
        visual.statusMessage?.let {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(it, Modifier.weight(1f).testTag("visual-status"))
                TextButton(onClick = viewModel::clearVisualStatusMessage) { Text("Dismiss") }
            }
        }
        // Any mode other than AUTO is labelled as using one pack.
        Choices(VisualSelectionMode.entries, visual.selectionMode, { if (it == VisualSelectionMode.AUTO) "Choose the pack automatically" else "Use one pack" }, viewModel::setVisualSelectionMode)
        // The label lookup searches the same packs list the ids came from, so first finds a match;
        // if two packs share an id, the name of the first one is shown.
        if (visual.selectionMode == VisualSelectionMode.MANUAL) {
            Choices(visual.packs.map { it.id }, visual.manualPackId, { id -> visual.packs.first { it.id == id }.name }, viewModel::setManualVisualPack)
        }
        // Every pack gets an include switch; only packs that are not built in also get a delete
        // button.
        visual.packs.forEach { pack ->
            SwitchRow("Include ${pack.name}", pack.enabled) { viewModel.setVisualPackEnabled(pack.id, it) }
            if (!pack.builtIn) TextButton(onClick = { viewModel.deleteVisualPack(pack.id) }) { Text("Delete ${pack.name}") }
        }
        // The document picker offers only files of these two MIME types.
        Button(onClick = { importPack.launch(arrayOf("application/zip", "application/octet-stream")) }) { Text("Import pack") }
        Text("Lighting")
        // Labels come from the enum names, e.g. ALWAYS_DAY shows as "always day".
        Choices(VisualLightingMode.entries, visual.lightingMode, { it.name.lowercase().replace('_', ' ') }, viewModel::setVisualLightingMode)
        // Keyed on the stored minutes, so the draft is reformatted when the catalog reports a new
        // value; clockText(450) gives "07:30".
        var dayStart by remember(visual.dayStartMinutes) { mutableStateOf(clockText(visual.dayStartMinutes)) }
        var nightStart by remember(visual.nightStartMinutes) { mutableStateOf(clockText(visual.nightStartMinutes)) }
        Field("Day starts (HH:MM)", dayStart) { dayStart = it }
        Field("Night starts (HH:MM)", nightStart) { nightStart = it }
        // Both texts must parse or nothing is sent. For example, "7:30" gives 450, while "7.30"
        // gives null and the press does nothing.
        Button(onClick = {
            val day = clockMinutes(dayStart)
            val night = clockMinutes(nightStart)
            if (day != null && night != null) viewModel.setFixedVisualLightingTimes(day, night)
        }) { Text("Set lighting times") }
        // An unparsable rollover text makes the button do nothing.
        var rollover by remember(visual.visualDayRolloverMinutes) { mutableStateOf(clockText(visual.visualDayRolloverMinutes)) }
        Field("New day starts at (HH:MM)", rollover) { rollover = it }
        Button(onClick = { clockMinutes(rollover)?.let(viewModel::setVisualDayRollover) }) { Text("Set day rollover") }
        val idle = visual.idleVideoSettings
        SwitchRow("Idle videos", idle.enabled, viewModel::setIdleVideosEnabled)
        // All three drafts are reset whenever the idle settings object changes.
        var startDelay by remember(idle) { mutableStateOf(idle.startDelaySeconds.toString()) }
        var gapMin by remember(idle) { mutableStateOf(idle.gapMinSeconds.toString()) }
        var gapMax by remember(idle) { mutableStateOf(idle.gapMaxSeconds.toString()) }
        Field("First video after (s)", startDelay, number = true) { startDelay = it }
        Field("Shortest gap (s)", gapMin, number = true) { gapMin = it }
        Field("Longest gap (s)", gapMax, number = true) { gapMax = it }
        // Each field that does not parse falls back to its current stored value, so one bad field
        // does not stop the other two from being sent.
        Button(onClick = {
            viewModel.setIdleVideoTiming(
                startDelay.toIntOrNull() ?: idle.startDelaySeconds,
                gapMin.toIntOrNull() ?: idle.gapMinSeconds,
                gapMax.toIntOrNull() ?: idle.gapMaxSeconds,
            )
        }) { Text("Set idle timing") }

        Heading("Location")
        val location = state.locationSettings
        var home by remember(location.home) { mutableStateOf(location.home) }
        // A GPS capture value takes precedence over the saved home coordinate, and the field is
        // empty when neither exists. Keying on the capture lets a finished capture refill the
        // field.
        var latitude by remember(location.home, location.gpsCaptureLatitude) {
            mutableStateOf((location.gpsCaptureLatitude ?: location.home.latitude)?.toString().orEmpty())
        }
        var longitude by remember(location.home, location.gpsCaptureLongitude) {
            mutableStateOf((location.gpsCaptureLongitude ?: location.home.longitude)?.toString().orEmpty())
        }
        // Keyed on the profile's stored SSID, so a change there replaces the draft.
        var wifi by remember(state.profile.homeWifiSsid) { mutableStateOf(state.profile.homeWifiSsid) }
        var primary by remember(location.isPrimaryDevice) { mutableStateOf(location.isPrimaryDevice) }
        // Each field edits a copy of home; nothing is stored until Save location is pressed.
        Field("Place label", home.label) { home = home.copy(label = it) }
        Field("Address", home.address) { home = home.copy(address = it) }
        Field("City", home.city) { home = home.copy(city = it) }
        Field("Region", home.region) { home = home.copy(region = it) }
        Field("Postal code", home.postalCode) { home = home.copy(postalCode = it) }
        Field("Country", home.country) { home = home.copy(country = it) }
        Field("Time zone", home.timezone) { home = home.copy(timezone = it) }
        Field("Latitude", latitude) { latitude = it }
        Field("Longitude", longitude) { longitude = it }
        Field("Home Wi-Fi SSID", wifi) { wifi = it }
        SwitchRow("Primary device", primary) { primary = it }
        // Disabled while a capture runs; a result that lands in gpsCaptureLatitude or
        // gpsCaptureLongitude refills the coordinate drafts through their remember keys.
        TextButton(onClick = viewModel::captureHomeCoordinates, enabled = !location.gpsCaptureInProgress) { Text("Use current location") }
        // Changes only the draft; it is saved together with the rest on Save location.
        TextButton(onClick = { home = home.copy(timezone = viewModel.currentTimezoneId()) }) { Text("Use this phone's time zone") }
        // Coordinates that do not parse as Double are sent as null, so a blank latitude field
        // saves no latitude. The button is disabled while a save is in progress.
        Button(onClick = {
            viewModel.saveLocationSettings(wifi, home.copy(latitude = latitude.toDoubleOrNull(), longitude = longitude.toDoubleOrNull()), primary)
        }, enabled = !location.saving) { Text("Save location") }
        if (location.gpsCaptureInProgress) Text("Finding this phone's location…")
        location.gpsCaptureAccuracyM?.let { Text("Location accurate to ${it.roundToInt()} m") }
        if (location.saveConfirmed) Text("Location saved")
        location.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }

        Heading("Notifications")
        val uploads by viewModel.notificationUploads.collectAsStateWithLifecycle()
        // notificationBridgeStatus is a plain call, not observed state, so it is re-run only when
        // the lifecycle state or the uploads value changes, for example on return from the access
        // screen.
        val bridge = remember(lifecycleState, uploads) { viewModel.notificationBridgeStatus() }
        Text(if (bridge.listenerAccessGranted) "Notification access granted" else "Notification access not granted")
        Text(if (bridge.listenerConnected) "Listener connected" else "Listener not connected")
        Text("Waiting to upload: ${bridge.pendingCount}")
        // Date's toString formats the time in the device's default zone.
        bridge.lastUploadAtMs?.let { Text("Last upload: ${Date(it)}") }
        bridge.lastError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // Granting access happens on the system screen; coming back changes the lifecycle state,
        // which refreshes the status lines above.
        Button(onClick = { context.startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)) }) { Text("Open notification access") }
        Button(onClick = viewModel::enqueueNotificationBridgeTest) { Text("Send test notification") }
        Button(onClick = viewModel::scheduleNotificationUpload) { Text("Upload notifications") }

        Heading("Assistant")
        // Re-read on each lifecycle change, so a return from the assistant settings screen shows
        // the new role.
        val role = remember(lifecycleState) { AssistantRole.snapshot(context) }
        Text(
            when {
                // roleHeld is checked first, so a held role is reported no matter what
                // roleAvailable says.
                role.roleHeld -> "Alice is the phone's assistant"
                role.roleAvailable -> "Alice is not the phone's assistant"
                else -> "The assistant role is unavailable"
            },
        )
        Button(onClick = { context.startActivity(AssistantRole.systemAssistantSettingsIntent()) }) { Text("Open assistant settings") }

        Heading("Connection")
        // The connection state's name is lowercased for display.
        Text("Connection: ${state.session.connection.name.lowercase()}", Modifier.testTag("connection-state"))
        state.session.lastPingRttMs?.let { Text("Ping: $it ms") }
        state.session.lastError?.let { Text("Last error: ${it.code}: ${it.message}", color = MaterialTheme.colorScheme.error) }
        Button(onClick = viewModel::reconnect) { Text("Reconnect") }
        Text("Diagnostics", style = MaterialTheme.typography.titleSmall)
        // Each diagnostics entry is shown as its own line of small text.
        state.diagnostics.forEach { Text(it, style = MaterialTheme.typography.bodySmall) }
    }
}

/**
 * The top padding separates each section from the one above it.
 */
@Composable
private fun Heading(text: String) =
    Text(text, Modifier.padding(top = 12.dp), style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.primary)

/**
 * number only switches to a numeric keyboard and does not filter input, so callers still parse the
 * text.
 */
@Composable
private fun Field(label: String, value: String, number: Boolean = false, onChange: (String) -> Unit) =
    OutlinedTextField(
        value,
        onChange,
        Modifier.fillMaxWidth(),
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = if (number) KeyboardOptions(keyboardType = KeyboardType.Number) else KeyboardOptions.Default,
    )

/** A labelled switch; the whole row toggles, so tests and screen readers find it by its label. */
@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) =
    Row(
        Modifier.fillMaxWidth().toggleable(checked, role = Role.Switch, onValueChange = onChange).padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, Modifier.weight(1f))
        // A null onCheckedChange leaves the tap to the row's toggleable, so a tap anywhere on the
        // row calls onChange exactly once.
        Switch(checked, onCheckedChange = null)
    }

/** Radio rows, one per option; a row is selected by tapping anywhere on it. */
@Composable
private fun <T> Choices(options: List<T>, selected: T?, label: (T) -> String, onSelect: (T) -> Unit) =
    options.forEach { option ->
        Row(
            Modifier.fillMaxWidth().selectable(option == selected, role = Role.RadioButton) { onSelect(option) }.padding(vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null onClick leaves selection to the row's selectable; a null selected marks no
            // row, unless one of the options is itself null.
            RadioButton(option == selected, onClick = null)
            Text(label(option), Modifier.padding(start = 8.dp))
        }
    }

/**
 * Whole hours come from division and the rest from the remainder, so 1290 minutes gives "21:30".
 */
private fun clockText(minutes: Int): String = "%02d:%02d".format(minutes / 60, minutes % 60)

/** "HH:MM" to minutes after midnight; anything else is null. */
private fun clockMinutes(text: String): Int? =
    Regex("(\\d{1,2}):(\\d{2})").matchEntire(text.trim())?.destructured?.let { (hours, minutes) -> hours.toInt() * 60 + minutes.toInt() }
