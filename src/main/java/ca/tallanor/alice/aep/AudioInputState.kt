package ca.tallanor.alice.aep

// Local microphone.
enum class AudioInputState {
    STOPPED,
    RECORDING,
    /**
     * Any state but STOPPED blocks talking and makes new conversation need confirming.
     */
    SUBMITTED_AWAITING_ACK, // recording ended, ack pending
}
