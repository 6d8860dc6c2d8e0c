/*
 * Completes device pairing by calling the injected claim function with the device id, building a
 * profile from its result, saving profile and token, and then publishing them in session state.
 * When the session is active, the connection is closed and reopened. Every exit path clears
 * pairingInProgress, and only cancellation is rethrown.
 */
package ca.tallanor.alice

import ca.tallanor.alice.data.AliceProfile
import ca.tallanor.alice.net.PairingException
import ca.tallanor.alice.net.PairingResult
import java.util.concurrent.CancellationException

internal class BeginPairing(
    private val session: AliceSession,
    private val serverUrl: String,
    private val deviceId: String,
    private val label: String,
    private val claim: suspend (String) -> PairingResult,
) {
    suspend fun run() {
        try {
            val completed = claim(deviceId)
            // Conversation falls back to "primary" when the result lists none, and label falls
            // back to the one passed in when the result gives none; the server URL is trimmed.
            val profile = AliceProfile(
                serverUrl = serverUrl.trim(),
                deviceId = completed.deviceId,
                conversation = completed.conversations.firstOrNull() ?: "primary",
                label = completed.label ?: label,
            )
            // The pairing is saved before state reports tokenPresent = true.
            session.profileStore.savePairing(profile, completed.token)
            session._state.value = session._state.value.copy(
                profile = profile,
                tokenPresent = true,
                pairingInProgress = false,
                pairingError = null,
                pairedPrincipal = completed.principalId,
            )
            session.logEvent("paired ${completed.deviceId} as ${completed.principalId}")
            // Only an active session reconnects, and intentionalClose is set before the close with
            // normal code 1000.
            if (session.active) {
                session.intentionalClose = true
                session.connection.close(1000, "paired")
                session.connectNow()
            }
        } catch (error: CancellationException) {
            // Clears the flag, then rethrows so that cancellation still reaches the caller.
            session._state.value = session._state.value.copy(pairingInProgress = false)
            throw error
        } catch (error: PairingException) {
            session._state.value = session._state.value.copy(
                pairingInProgress = false,
                pairingError = error.message ?: error.code,
            )
            session.logEvent("pairing failed ${error.code}: ${error.message}")
        } catch (error: Throwable) {
            session._state.value = session._state.value.copy(
                pairingInProgress = false,
                pairingError = error.message ?: "Pairing failed",
            )
            session.logEvent("pairing failed: ${error.message}")
        }
    }
}
