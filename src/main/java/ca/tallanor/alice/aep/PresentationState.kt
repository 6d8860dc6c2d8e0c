package ca.tallanor.alice.aep

/** Accepted presentation state. */
data class PresentationState(
    val expression: String = "neutral",
    val attention: String? = null,
    val cue: String? = null,
    val revision: Long = 0L
)
