/*
 * Maps a session snapshot plus pairing, clarification and reset flags into an InteractionModel in
 * one pure pass, keeping no state between calls.
 */
package ca.tallanor.alice.aep

/**
 * Derives which controls are live from one session snapshot.
 * Connection and explicit pairing are gates around the interaction machines,
 * not peers of recording/work/output/control state.
 */
internal object InteractionPolicy {

    fun derive(
        session: SessionState,
        paired: Boolean = true,
        pendingClarification: Boolean = false,
        resetInFlight: Boolean = false,
    ): InteractionModel {
        val ready = paired && session.connection == ConnectionState.READY
        val recording = session.audioInput == AudioInputState.RECORDING
        val inputBusy = session.audioInput != AudioInputState.STOPPED
        // A pending clarification counts as work even when session.work is IDLE or ERROR.
        val work = session.work in setOf(AgentWorkState.PROCESSING, AgentWorkState.AWAITING_INPUT) || pendingClarification
        val speech = session.audioOutput != AudioOutputState.STOPPED
        val lifecycleBlocked = session.lifecycleBusy || session.control.pending || resetInFlight
        val checkStatus = session.control.needsCheck
        // Check messages win over progress messages, so needsCheck with lifecycleBusy and kind
        // STOP yields "Stop unconfirmed".
        val status = when {
            checkStatus && session.control.kind == ControlKind.NEW_CONVERSATION -> "New conversation unconfirmed"
            checkStatus -> "Stop unconfirmed"
            lifecycleBlocked && session.control.kind == ControlKind.NEW_CONVERSATION -> "Starting new conversation…"
            lifecycleBlocked -> "Stopping…"
            else -> null
        }
        // The model's checkStatus is masked by ready but status is not, so a disconnected session
        // needing a check still shows "Stop unconfirmed". While a reset is in flight, canStartNew
        // stays true only when the control needs checking.
        return InteractionModel(
            canTalk = ready && !lifecycleBlocked && !inputBusy,
            showStop = !recording && (work || speech || lifecycleBlocked || checkStatus),
            canStop = ready && !lifecycleBlocked && !checkStatus && (work || speech),
            canStartNew = ready && (!resetInFlight || checkStatus),
            confirmNew = work || speech || inputBusy || lifecycleBlocked,
            cancelRecording = recording && !lifecycleBlocked,
            lifecycleBlocked = lifecycleBlocked,
            checkStatus = ready && checkStatus,
            status = status,
        )
    }
}
