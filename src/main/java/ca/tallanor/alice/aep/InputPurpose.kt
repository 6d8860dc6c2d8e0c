/*
 * Purposes for correlated input, each paired with a lowercase wireName string.
 */
package ca.tallanor.alice.aep

// Correlated interaction input.
enum class InputPurpose(val wireName: String) {
    NONE("none"),
    NEW_TURN("new_turn"),
    CLARIFY_REPLY("clarify_reply"),
    CORRECTION("correction"),
}
