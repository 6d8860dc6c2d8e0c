/*
 * Combines connection, negotiation, freshness and any pending change request with the latest
 * snapshot to decide what the thinking toggle shows and whether it can be used.
 */
package ca.tallanor.alice.aep

data class ThinkingState(
    val connectionId: String? = null,
    val negotiated: Boolean = false,
    val snapshot: ThinkingSnapshot? = null,
    val fresh: Boolean = false,
    val pendingRequestId: String? = null,
    val pendingEffort: String? = null,
    val error: String? = null,
) {
    val pending: Boolean get() = pendingRequestId != null
    /**
     * The snapshot is read only while fresh, so a stale snapshot counts as unknown and off.
     */
    val isOn: Boolean get() = fresh && snapshot?.known == true && snapshot.enabled == true
    val known: Boolean get() = fresh && snapshot?.known == true
    val canToggle: Boolean get() = negotiated && fresh && snapshot?.canSet == true && !pending
    /**
     * Toggling proposes the opposite state: "none" when on, otherwise "high", including when the
     * state is unknown.
     */
    val nextEffort: String get() = if (isOn) "none" else "high"

    val description: String
        get() = when {
            pending -> "Changing thinking mode"
            connectionId == null -> "Thinking state unavailable while disconnected"
            !negotiated -> "Thinking control requires an app-connect update"
            !fresh -> "Checking Hermes thinking state"
            snapshot?.supported != true -> "Thinking control unavailable in this Hermes runtime"
            !known -> "Thinking follows the model default; tap to enable"
            isOn -> "Thinking on (${snapshot.effort}); tap to turn off"
            else -> "Thinking off; tap to turn on"
        }
}
