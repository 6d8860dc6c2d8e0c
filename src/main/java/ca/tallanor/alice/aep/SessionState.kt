package ca.tallanor.alice.aep

/**
 * Immutable bridge session state. State changes are computed by
 * [SessionReducer.reduce].
 *
 * Audio truth is split into [audioInput] (recording) and [audioOutput]
 * (playback); both feed [activity] derivation but neither owns [work].
 */
data class SessionState(
    val connection: ConnectionState = ConnectionState.DISCONNECTED,
    val activity: AliceActivity = AliceActivity.IDLE,
    val work: AgentWorkState = AgentWorkState.IDLE,
    val inputPurpose: InputPurpose = InputPurpose.NONE,
    val presentation: PresentationState = PresentationState(),
    val audioInput: AudioInputState = AudioInputState.STOPPED,
    val audioOutput: AudioOutputState = AudioOutputState.STOPPED,
    val hello: ServerHello? = null,
    /** Server turn_id the session currently tracks. */
    val currentTurnId: String? = null,
    /** Last received ProtocolError. */
    val lastError: ProtocolError? = null,
    val lastPingRttMs: Long? = null,
    /** Remote lifecycle control. */
    val control: LifecycleControl = LifecycleControl(),
    /** Conversation epoch; null when none is current. */
    val conversationEpoch: Long? = null,
    /** A lifecycle transition is awaiting its resolution. */
    val lifecycleBusy: Boolean = false,
)
