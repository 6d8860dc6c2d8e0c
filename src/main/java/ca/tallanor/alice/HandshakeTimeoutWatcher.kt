package ca.tallanor.alice

import ca.tallanor.alice.aep.ConnectionState
import kotlinx.coroutines.delay

/**
 * Reconnect when a handshake stalls: if the session is still handshaking
 * 10 seconds later, cancel the connection and schedule a reconnect.
 */
internal class HandshakeTimeoutWatcher(
    private val session: AliceSession,
) {
    suspend fun execute() {
        delay(10_000L)
        // Only a session still handshaking after the delay is torn down; any other state means it
        // moved on and nothing happens.
        if (session._state.value.session.connection == ConnectionState.HANDSHAKING) {
            session.logEvent("server.hello timeout; reconnecting")
            // The stalled connection is cancelled before the reconnect is scheduled.
            session.connection.cancel()
            session.scheduleReconnect("server.hello timeout")
        }
    }
}
