/*
 * Maps wire strings to visual expressions, falling back to NEUTRAL for any null, blank or
 * unrecognised value.
 */
package ca.tallanor.alice.visual

import java.util.Locale

enum class AliceVisualExpression(val wireValue: String) {
    NEUTRAL("neutral"),
    WARM("warm"),
    HAPPY("happy"),
    AMUSED("amused"),
    CURIOUS("curious"),
    THINKING("thinking"),
    CONCERNED("concerned"),
    EXCITED("excited"),
    SURPRISED("surprised"),
    SAD("sad");

    companion object {
        fun fromWire(value: String?): AliceVisualExpression {
            // The match ignores surrounding space and case, so " Happy " yields HAPPY, and null
            // becomes empty and yields NEUTRAL.
            val normalized = value?.trim()?.lowercase(Locale.ROOT).orEmpty()
            return entries.firstOrNull { it.wireValue == normalized } ?: NEUTRAL
        }
    }
}
