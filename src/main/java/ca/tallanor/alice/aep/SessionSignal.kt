/*
 * Declares the sealed set of events a session can receive, covering connection, turns, audio
 * output, presentation, errors and ping, so a `when` over them can be exhaustive. Payload-free
 * events are data objects; the rest are data classes compared by their fields.
 */
package ca.tallanor.alice.aep

/**
 * Input signals of a session.
 */
sealed interface SessionSignal {
    data object ConnectRequested : SessionSignal
    data object SocketOpened : SessionSignal
    data class HandshakeComplete(val hello: ServerHello) : SessionSignal
    data class ConnectionFailed(val error: ProtocolError) : SessionSignal
    data class ConnectionLost(val retrying: Boolean) : SessionSignal
    data class AliceState(val activity: AliceActivity, val expression: String? = null) : SessionSignal

    /**
     * The purpose defaults to NEW_TURN with a null target turn, so an ordinary turn needs only its
     * id and audio flag; TurnAccepted, TurnSubmitted and AudioInputCancelled repeat this pattern.
     */
    data class TurnStarted(
        val turnId: String,
        val audio: Boolean,
        val purpose: InputPurpose = InputPurpose.NEW_TURN,
        val targetTurnId: String? = null,
    ) : SessionSignal

    data class TurnCancelled(val targetTurnId: String?) : SessionSignal
    data class TurnAccepted(
        val turnId: String,
        val purpose: InputPurpose = InputPurpose.NEW_TURN,
        val targetTurnId: String? = null,
    ) : SessionSignal

    data class TurnSubmitted(
        val turnId: String,
        val audio: Boolean,
        val purpose: InputPurpose = InputPurpose.NEW_TURN,
        val targetTurnId: String? = null,
    ) : SessionSignal

    data class AudioInputCancelled(
        val turnId: String,
        val purpose: InputPurpose = InputPurpose.NEW_TURN,
        val targetTurnId: String? = null,
    ) : SessionSignal
    /**
     * These audio output events carry no payload, so each is one shared instance.
     */
    data object AudioOutputBegin : SessionSignal
    data object AudioOutputPlaying : SessionSignal
    data object AudioOutputEnd : SessionSignal
    data object AudioOutputAbort : SessionSignal
    data class PresentationUpdated(val expression: String, val cue: String? = null) : SessionSignal
    data class ErrorReceived(val error: ProtocolError) : SessionSignal
    data class PingMeasured(val rttMs: Long) : SessionSignal
    data object Reset : SessionSignal
}
