/*
 * Holds timing limits, the effort values, the gate for allowing a change and the mapping from
 * error codes to user messages.
 */
package ca.tallanor.alice.aep

internal object ThinkingPolicy {
    const val CAPABILITY = "conversation.reasoning"
    /**
     * Millisecond limits checked in ThinkingControl.tick against nowMs differences.
     */
    const val ACK_TIMEOUT_MS = 8_000L
    const val FRESHNESS_MS = 8_000L
    const val REFRESH_INTERVAL_MS = 4_000L

    val ENABLED_EFFORTS = setOf("minimal", "low", "medium", "high", "xhigh", "max", "ultra")

    /**
     * A change is allowed only when every condition holds; any busy or in-flight flag blocks it.
     */
    fun allowed(
        session: SessionState,
        resetInFlight: Boolean,
        pendingClarification: Boolean,
    ): Boolean =
        session.connection == ConnectionState.READY &&
            session.work !in setOf(AgentWorkState.PROCESSING, AgentWorkState.AWAITING_INPUT) &&
            session.audioInput == AudioInputState.STOPPED &&
            !session.control.pending &&
            !session.lifecycleBusy &&
            !resetInFlight &&
            !pendingClarification

    /**
     * Known codes get specific text; null and any other code fall through to the generic
     * unavailable message.
     */
    fun errorMessage(code: String?): String = when (code) {
        "busy" -> "Thinking can be changed between requests. Let Alice finish or stop the current request first."
        "state_changed", "conversation_changed" ->
            "Hermes' thinking state changed. The bulb has been refreshed; tap again to change it."
        "timeout", "send_failed" ->
            "The thinking change was not confirmed. Checking Hermes' actual state; the change will not be resent."
        "readback_failed" ->
            "Hermes did not confirm the requested thinking mode. The bulb shows the state it reported."
        else -> "Thinking control is unavailable. Reconnect or check the app-connect runtime."
    }
}
