/*
 * Holds size and duration caps as an immutable value, each with a default.
 */
package ca.tallanor.alice.aep

data class ServerLimits(
    val maxJsonEventBytes: Int = 262144,
    val maxTextBytes: Int = 32768,
    val maxContextBytes: Int = 65536,
    val maxAudioSeconds: Int = 120,
)
