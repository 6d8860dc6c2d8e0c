/*
 * Reports a capture failure as non-fatal, then cancels the current talk.
 */
package ca.tallanor.alice

internal class CaptureFailed(
    private val session: AliceSession,
    private val message: String,
) {
    fun run() {
        session.failNonFatal("audio_capture", message)
        session.cancelTalk()
    }
}
