package ca.tallanor.alice.aep

/** UI state for the repeat action of a voice message. */
data class VoiceRepeatAction(
    val mode: VoiceRepeatMode,
    val messageId: String?,
    val visible: Boolean,
    val enabled: Boolean,
)
