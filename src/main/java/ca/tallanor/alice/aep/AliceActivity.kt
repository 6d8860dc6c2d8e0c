package ca.tallanor.alice.aep

/**
 * A single displayed activity; as an enum, exactly one holds at once.
 */
enum class AliceActivity {
    IDLE,
    LISTENING, // capturing and metering user speech
    PROCESSING, // capture already consumed, waiting for Alice
    AWAITING_INPUT,
    SPEAKING, // Alice's spoken final response is playing
    ERROR,
}
