/*
 * Tracks which message each mode can repeat and any in-flight repeat.
 */
package ca.tallanor.alice.aep

data class VoiceRepeatState(
    val replayMessageId: String? = null,
    val regenerateMessageId: String? = null,
    val requestId: String? = null,
    val requestedMessageId: String? = null,
    val localPlayback: Boolean = false,
) {
    val active: Boolean get() = localPlayback || requestId != null
}
