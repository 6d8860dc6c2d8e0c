/*
 * Computes the next immutable SessionState from the current state and one SessionSignal, with no
 * side effects, so callers fold signals through reduce in arrival order. Each branch copies only
 * the fields its signal concerns and then passes the result through finish, which recomputes
 * activity from work and the two audio fields by a fixed priority. The three turn signals resolve
 * which turn id to track from the signal's purpose, falling back to currentTurnId.
 */
package ca.tallanor.alice.aep

/**
 * Pure transition function for the AEP session state. Every signal except
 * [SessionSignal.Reset] re-derives the eye activity on the resulting state.
 */
object SessionReducer {

    /** Derive the eye activity purely from work + audio. */
    private fun derivedActivity(state: SessionState): AliceActivity = when {
        // The first matching case wins. Work ERROR while recording yields ERROR. Work PROCESSING
        // while output is BUFFERING yields SPEAKING, because any output state other than STOPPED
        // counts as speaking.
        state.work == AgentWorkState.ERROR -> AliceActivity.ERROR
        state.audioInput == AudioInputState.RECORDING -> AliceActivity.LISTENING
        state.audioOutput != AudioOutputState.STOPPED -> AliceActivity.SPEAKING
        state.work == AgentWorkState.PROCESSING -> AliceActivity.PROCESSING
        state.work == AgentWorkState.AWAITING_INPUT -> AliceActivity.AWAITING_INPUT
        else -> AliceActivity.IDLE
    }

    /**
     * Every branch except Reset ends here, so activity always follows the work and audio fields it
     * has just set. No signal writes activity directly.
     */
    private fun SessionState.finish(): SessionState =
        copy(activity = derivedActivity(this))

    /**
     * Returns a new state built only with copy, so the state passed in is left unchanged.
     */
    fun reduce(state: SessionState, signal: SessionSignal): SessionState = when (signal) {

        SessionSignal.ConnectRequested ->
            // A fresh connection attempt clears the last error.
            state.copy(
                connection = ConnectionState.CONNECTING,
                lastError = null,
            ).finish()

        // A socket opening only moves the connection to HANDSHAKING. READY is reached only through
        // HandshakeComplete, which also stores hello and clears lastError.
        SessionSignal.SocketOpened ->
            state.copy(connection = ConnectionState.HANDSHAKING).finish()

        is SessionSignal.HandshakeComplete ->
            state.copy(
                connection = ConnectionState.READY,
                hello = signal.hello,
                lastError = null,
            ).finish()

        is SessionSignal.ConnectionLost -> {
            // The retrying flag chooses RECONNECTING over DISCONNECTED. Neither hello nor
            // lastError is touched on this path.
            val next = if (signal.retrying) ConnectionState.RECONNECTING else ConnectionState.DISCONNECTED
            // Stop capture/playback and clear the input purpose; currentTurnId is kept.
            state.copy(
                connection = next,
                work = AgentWorkState.IDLE,
                inputPurpose = InputPurpose.NONE,
                audioInput = AudioInputState.STOPPED,
                audioOutput = AudioOutputState.STOPPED,
            ).finish()
        }

        is SessionSignal.ConnectionFailed -> {
            // Only a fatal error forces work to ERROR. A non-fatal one keeps work, so PROCESSING
            // with audio stopped still shows PROCESSING activity while the connection is FAILED.
            // lastError is stored in both cases.
            val fatal = signal.error.fatal
            state.copy(
                connection = ConnectionState.FAILED,
                work = if (fatal) AgentWorkState.ERROR else state.work,
                inputPurpose = InputPurpose.NONE,
                audioInput = AudioInputState.STOPPED,
                audioOutput = AudioOutputState.STOPPED,
                lastError = signal.error,
            ).finish()
        }

        is SessionSignal.AliceState -> {
            // Maps the reported activity back onto work. LISTENING and SPEAKING leave work
            // unchanged. The reported value is not stored: with work IDLE and local audio stopped,
            // a reported LISTENING still derives IDLE.
            val work = when (signal.activity) {
                AliceActivity.PROCESSING -> AgentWorkState.PROCESSING
                AliceActivity.AWAITING_INPUT -> AgentWorkState.AWAITING_INPUT
                AliceActivity.IDLE -> AgentWorkState.IDLE
                AliceActivity.ERROR -> AgentWorkState.ERROR
                AliceActivity.LISTENING, AliceActivity.SPEAKING -> state.work
            }
            // A null expression keeps the current one. Cue and revision are left alone here,
            // unlike in PresentationUpdated.
            val presentation = state.presentation.copy(
                expression = signal.expression ?: state.presentation.expression,
            )
            state.copy(work = work, presentation = presentation).finish()
        }

        is SessionSignal.PresentationUpdated ->
            // Presentation-only: work and audio are left untouched.
            state.copy(
                presentation = state.presentation.copy(
                    expression = signal.expression,
                    cue = signal.cue,
                    revision = state.presentation.revision + 1,
                ),
            ).finish()

        is SessionSignal.TurnStarted -> {
            // Only NEW_TURN adopts the signal's turnId. Other purposes use targetTurnId when it is
            // given and otherwise keep currentTurnId. TurnSubmitted and TurnAccepted use the same
            // rule.
            val turn = if (signal.purpose == InputPurpose.NEW_TURN) {
                signal.turnId
            } else {
                signal.targetTurnId ?: state.currentTurnId
            }
            val work = when (signal.purpose) {
                InputPurpose.NEW_TURN -> AgentWorkState.PROCESSING
                InputPurpose.CORRECTION -> AgentWorkState.PROCESSING
                // An audio clarify reply keeps work at AWAITING_INPUT, yet activity shows
                // LISTENING because recording outranks work in derivation. A text reply goes
                // straight to PROCESSING.
                InputPurpose.CLARIFY_REPLY ->
                    if (signal.audio) AgentWorkState.AWAITING_INPUT else AgentWorkState.PROCESSING
                InputPurpose.NONE -> state.work
            }
            // When audio is false, audioInput is kept as it is rather than stopped. Any earlier
            // error is cleared.
            state.copy(
                work = work,
                inputPurpose = signal.purpose,
                audioInput = if (signal.audio) AudioInputState.RECORDING else state.audioInput,
                currentTurnId = turn,
                lastError = null,
            ).finish()
        }

        is SessionSignal.TurnSubmitted -> {
            val turn = if (signal.purpose == InputPurpose.NEW_TURN) {
                signal.turnId
            } else {
                signal.targetTurnId ?: state.currentTurnId
            }
            // Unlike TurnStarted, CLARIFY_REPLY always moves to PROCESSING on submit, whether or
            // not audio was used.
            val work = when (signal.purpose) {
                InputPurpose.NEW_TURN -> AgentWorkState.PROCESSING
                InputPurpose.CORRECTION -> AgentWorkState.PROCESSING
                InputPurpose.CLARIFY_REPLY -> AgentWorkState.PROCESSING
                InputPurpose.NONE -> state.work
            }
            // Audio is no longer recording but not yet acknowledged.
            val audio = if (signal.audio) AudioInputState.SUBMITTED_AWAITING_ACK else state.audioInput
            // SUBMITTED_AWAITING_ACK is not RECORDING, so activity leaves LISTENING. With output
            // STOPPED and work PROCESSING, it becomes PROCESSING.
            state.copy(
                work = work,
                inputPurpose = signal.purpose,
                audioInput = audio,
                currentTurnId = turn,
            ).finish()
        }

        is SessionSignal.TurnAccepted -> {
            // Acceptance leaves work unchanged and touches only turn tracking, purpose and
            // capture.
            val turn = if (signal.purpose == InputPurpose.NEW_TURN) {
                signal.turnId
            } else {
                signal.targetTurnId ?: state.currentTurnId
            }
            // Accepted: the input purpose and capture are cleared.
            state.copy(
                inputPurpose = InputPurpose.NONE,
                audioInput = AudioInputState.STOPPED,
                currentTurnId = turn,
            ).finish()
        }

        is SessionSignal.TurnCancelled -> {
            // A null target always applies the cancel.
            val target = signal.targetTurnId
            // Stale cancel (does not match the current turn): only re-derive activity.
            val stale = target != null && state.currentTurnId != null && state.currentTurnId != target
            // The cancel is skipped only when both ids are present and differ. With current "a"
            // and target "b" it is stale. With current null and target "b" it tears everything
            // down.
            if (stale) {
                state.finish()
            } else {
                // Tear down work, microphone and playback of the turn.
                state.copy(
                    work = AgentWorkState.IDLE,
                    inputPurpose = InputPurpose.NONE,
                    audioInput = AudioInputState.STOPPED,
                    audioOutput = AudioOutputState.STOPPED,
                    currentTurnId = null,
                ).finish()
            }
        }

        is SessionSignal.AudioInputCancelled -> {
            // Audio-input abort: recording stops and the input purpose is cleared.
            val matchesCurrentTurnId = state.currentTurnId == signal.turnId
            // The turnId match is used only for NEW_TURN. A null signal turnId matches when
            // currentTurnId is also null.
            when (signal.purpose) {
                InputPurpose.NEW_TURN -> {
                    // Roll back only if turnId matches the current turn;
                    // otherwise work and currentTurnId stay as they are.
                    val work = if (matchesCurrentTurnId) AgentWorkState.IDLE else state.work
                    state.copy(
                        work = work,
                        inputPurpose = InputPurpose.NONE,
                        audioInput = AudioInputState.STOPPED,
                        currentTurnId = if (matchesCurrentTurnId) null else state.currentTurnId,
                    ).finish()
                }
                InputPurpose.CORRECTION -> {
                    // The corrected target goes back to processing.
                    state.copy(
                        work = AgentWorkState.PROCESSING,
                        inputPurpose = InputPurpose.NONE,
                        audioInput = AudioInputState.STOPPED,
                        currentTurnId = signal.targetTurnId ?: state.currentTurnId,
                    ).finish()
                }
                InputPurpose.CLARIFY_REPLY -> {
                    // Back to awaiting the clarification reply.
                    state.copy(
                        work = AgentWorkState.AWAITING_INPUT,
                        inputPurpose = InputPurpose.NONE,
                        audioInput = AudioInputState.STOPPED,
                        currentTurnId = signal.targetTurnId ?: state.currentTurnId,
                    ).finish()
                }
                // Work and currentTurnId are kept.
                InputPurpose.NONE ->
                    // No active purpose: only capture is stopped.
                    state.copy(
                        inputPurpose = InputPurpose.NONE,
                        audioInput = AudioInputState.STOPPED,
                    ).finish()
            }
        }

        // BUFFERING already derives SPEAKING before PLAYING arrives.
        SessionSignal.AudioOutputBegin ->
            state.copy(audioOutput = AudioOutputState.BUFFERING).finish()

        SessionSignal.AudioOutputPlaying ->
            state.copy(audioOutput = AudioOutputState.PLAYING).finish()

        SessionSignal.AudioOutputEnd,
        SessionSignal.AudioOutputAbort ->
            // Playback stops; work state is left as is.
            state.copy(audioOutput = AudioOutputState.STOPPED).finish()

        is SessionSignal.ErrorReceived -> {
            // As in ConnectionFailed, only a fatal error changes work. Here the connection state
            // is left untouched.
            val work = if (signal.error.fatal) AgentWorkState.ERROR else state.work
            state.copy(
                work = work,
                lastError = signal.error,
            ).finish()
        }

        is SessionSignal.PingMeasured ->
            state.copy(lastPingRttMs = signal.rttMs).finish()

        // Reset is the only branch that changes control, conversationEpoch or lifecycleBusy. The
        // default activity IDLE equals what derivation gives for the default work and audio.
        SessionSignal.Reset ->
            // Back to the initial state.
            SessionState()
    }
}
