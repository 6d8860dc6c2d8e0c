package ca.tallanor.alice

import ca.tallanor.alice.aep.SessionState
import ca.tallanor.alice.aep.ThinkingState
import ca.tallanor.alice.aep.VoiceRepeatState
import ca.tallanor.alice.data.AliceProfile
import ca.tallanor.alice.data.LocationSettingsState

/**
 * Immutable app state snapshot. Every property has a default, so AliceAppState() builds a complete
 * starting state, and copy() changes only the fields named. Nullable fields use null for "none".
 * The Long counters and byte totals start at 0.
 */
data class AliceAppState(
    val session: SessionState = SessionState(),
    val profile: AliceProfile = AliceProfile("", ""),
    val tokenPresent: Boolean = false,
    val pairingInProgress: Boolean = false,
    val pairingError: String? = null,
    val pairedPrincipal: String? = null,
    val lastUserText: String = "",
    val lastUserInputId: String? = null,
    val lastUserWasInterruption: Boolean = false,
    val lastAliceText: String = "",
    val lastAliceTurnId: String? = null,
    val caption: String = "",
    val lastFinalMessageId: String? = null,
    val voiceRepeat: VoiceRepeatState = VoiceRepeatState(),
    val thinking: ThinkingState = ThinkingState(),
    val unheardResponsePending: Boolean = false,
    val unreadResponse: Boolean = false,
    val unreadResponseSnapshot: ExchangeSnapshot? = null,
    val pendingClarify: PendingClarifyUi? = null,
    val conversationHistory: ConversationHistoryState = ConversationHistoryState(),
    val conversationGeneration: Long = 0L,
    val conversationResetInFlight: Boolean = false,
    val locationPermissionRequestId: Long = 0L,
    val locationSettings: LocationSettingsState = LocationSettingsState(),
    val diagnostics: List<String> = emptyList(),
    val queueBytes: Long = 0L,
    val playbackQueueBytes: Long = 0L
)
