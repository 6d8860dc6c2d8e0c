package ca.tallanor.alice

import ca.tallanor.alice.net.AepJson

/** Cancels microphone capture and, if a turn was open, sends an audio cancel for it. */
internal class AbandonCaptureForControl(
    private val session: AliceSession,
    private val turn: AliceSession.AudioTurn?,
) {
    suspend fun run() {
        // Cancel failures are only logged, so the audio cancel below still goes out.
        runCatching { session.capture.cancel(true) }.onFailure {
            session.logEvent("recorder control cleanup failed: ${it.javaClass.simpleName}")
        }
        // With no open turn, nothing is sent upstream.
        turn?.let {
            session.connection.sendJson(
                AepJson.audioCancel(session.currentProfile().conversation, it.turnId, it.streamId),
            )
        }
    }
}
