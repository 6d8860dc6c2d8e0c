package ca.tallanor.alice

// Local clarification-card state.
data class PendingClarifyUi(
    val clarifyId: String,
    val question: String,
    val choices: List<String> = emptyList(),
    val multiSelect: Boolean = false,
    val heard: Boolean = false,
    // The answer was submitted and no clarification outcome has arrived yet.
    val answerInFlight: Boolean = false,
)
