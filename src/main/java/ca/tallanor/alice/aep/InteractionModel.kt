/*
 * Control flags and an optional status line that InteractionPolicy.derive computes in one pass
 * from a session snapshot.
 */
package ca.tallanor.alice.aep

internal data class InteractionModel(
    val canTalk: Boolean,
    val showStop: Boolean,
    val canStop: Boolean,
    val canStartNew: Boolean,
    val confirmNew: Boolean,
    val cancelRecording: Boolean,
    val lifecycleBlocked: Boolean,
    val checkStatus: Boolean,
    val status: String?,
)
