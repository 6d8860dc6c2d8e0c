/*
 * Logs a microphone chunk rejection, with a distinct message when the WebSocket queue exceeded 512
 * KiB.
 */
package ca.tallanor.alice

internal class CaptureChunkRejected(
    private val session: AliceSession,
    private val queueTooLarge: Boolean,
) {
    fun run() {
        session.logEvent(
            if (queueTooLarge) "microphone aborted: WebSocket queue exceeded 512 KiB"
            else "microphone chunk rejected by WebSocket",
        )
    }
}
