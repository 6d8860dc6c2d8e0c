package ca.tallanor.alice.aep

// Kind of control request.
enum class ControlKind {
    STOP,
    /**
     * Picks the status text; any kind but NEW_CONVERSATION reads as stopping.
     */
    NEW_CONVERSATION,
}
