package ca.tallanor.alice.aep

// Remote agent work.
enum class AgentWorkState {
    IDLE,
    /**
     * InteractionPolicy treats PROCESSING and AWAITING_INPUT as live work that Stop can end.
     */
    PROCESSING,
    AWAITING_INPUT, // clarification
    ERROR, // turn failed
}
