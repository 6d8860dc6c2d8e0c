/*
 * After remainingMs, resets the presentation expression to neutral with no cue, but only if it
 * still equals expectedExpression, so that a newer expression set in the meantime is kept.
 */
package ca.tallanor.alice

import ca.tallanor.alice.aep.SessionSignal
import kotlinx.coroutines.delay

internal class ExpressionExpiry(
    private val session: AliceSession,
    private val expectedExpression: String,
    private val remainingMs: Long,
) {
    suspend fun run() {
        delay(remainingMs)
        if (session._state.value.session.presentation.expression == expectedExpression) {
            session.reduce(SessionSignal.PresentationUpdated(expression = "neutral", cue = null))
            session.logEvent("recovered presentation expression expired to neutral")
        }
    }
}
