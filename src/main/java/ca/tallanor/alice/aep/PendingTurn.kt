/*
 * Describes a turn that starts as SENDING with a new-turn purpose and records its creation time
 * when built.
 */
package ca.tallanor.alice.aep

data class PendingTurn(
    val id: String,
    val kind: TurnKind,
    val text: String? = null,
    val cachedAudioPath: String? = null,
    val status: TurnStatus = TurnStatus.SENDING,
    val purpose: InputPurpose = InputPurpose.NEW_TURN,
    val targetTurnId: String? = null,
    val createdAtMs: Long = System.currentTimeMillis()
)
