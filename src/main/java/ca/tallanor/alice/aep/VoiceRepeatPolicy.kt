/*
 * Decides whether the repeat-voice control for the newest message is shown and usable, and whether
 * an incoming regenerated audio stream belongs to the outstanding request. action reads the
 * message id that VoiceRepeatState holds for the chosen mode and combines it with SessionState
 * flags into a VoiceRepeatAction.
 */
package ca.tallanor.alice.aep

object VoiceRepeatPolicy {
    const val REQUEST_TIMEOUT_MS = 90_000L
    const val BOUND_CAPABILITY = "audio.repeat.bound"

    fun action(
        mode: VoiceRepeatMode,
        repeat: VoiceRepeatState,
        latestMessageId: String?,
        session: SessionState,
        voiceEnabled: Boolean,
        hasLatestText: Boolean,
        pendingClarification: Boolean = false,
        resetting: Boolean = false,
    ): VoiceRepeatAction {
        val availableId = when (mode) {
            VoiceRepeatMode.REPLAY -> repeat.replayMessageId
            VoiceRepeatMode.REGENERATE -> repeat.regenerateMessageId
        }
        // Shown only when the mode's stored id equals a non-blank latest id; for example,
        // replayMessageId "m1" with latest "m2" hides the control.
        val visible = voiceEnabled && hasLatestText && !latestMessageId.isNullOrBlank() && availableId == latestMessageId
        // Active audio, agent work, a pending control, clarification, reset or an in-flight repeat
        // disables the control but leaves it visible.
        val idle = session.audioInput == AudioInputState.STOPPED &&
            session.audioOutput == AudioOutputState.STOPPED &&
            session.work == AgentWorkState.IDLE &&
            !pendingClarification &&
            !resetting &&
            !session.control.pending &&
            !session.lifecycleBusy &&
            !repeat.active
        // Replay needs no connection; regenerate needs READY plus BOUND_CAPABILITY in the hello
        // capabilities.
        val transportReady = if (mode == VoiceRepeatMode.REPLAY) {
            true
        } else {
            session.connection == ConnectionState.READY &&
                session.hello?.capabilities?.contains(BOUND_CAPABILITY) == true
        }
        return VoiceRepeatAction(
            mode = mode,
            messageId = latestMessageId,
            visible = visible,
            enabled = visible && idle && transportReady,
        )
    }

    fun acceptsRegeneratedStream(
        repeat: VoiceRepeatState,
        requestId: String?,
        messageId: String?,
        latestMessageId: String?,
    ): Boolean {
        // Drops blank or stale streams: both ids must match the outstanding request, and the
        // message must still be the latest.
        return !requestId.isNullOrBlank() &&
            requestId == repeat.requestId &&
            !messageId.isNullOrBlank() &&
            messageId == repeat.requestedMessageId &&
            messageId == latestMessageId
    }
}
