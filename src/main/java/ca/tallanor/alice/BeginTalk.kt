/*
 * After waiting maxSeconds, ends the talk only if this turn is still current and recording; a
 * finished or replaced turn is left alone.
 */
package ca.tallanor.alice

import kotlinx.coroutines.delay

internal class BeginTalk(
    private val session: AliceSession,
    private val turnId: String,
    private val maxSeconds: Int,
) {
    suspend fun run() {
        delay(maxSeconds * 1_000L)
        if (session.currentAudioTurn?.turnId == turnId && session.capture.isRecording()) {
            session.logEvent("audio $turnId reached ${maxSeconds}s server limit; committing utterance")
            session.endTalk()
        }
    }
}
