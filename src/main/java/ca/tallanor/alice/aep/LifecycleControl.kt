/*
 * Records one stop or reset operation and derives from its phase whether it is still in flight and
 * whether its outcome needs checking.
 */
package ca.tallanor.alice.aep

/**
 * A single record for one stop/reset operation.
 */
data class LifecycleControl(
    val operationId: String? = null,
    val requestId: String? = null,
    val kind: ControlKind = ControlKind.STOP,
    val targetTurnId: String? = null,
    val resetTurnId: String? = null,
    val phase: ControlPhase = ControlPhase.NONE,
    val startedAtMs: Long = 0L,
    val statusMessage: String? = null,
    val statusDetail: String? = null
) {
    /**
     * Any other phase, such as NONE, COMPLETED or FAILED, counts as settled.
     */
    val pending: Boolean
        get() = phase in setOf(
            ControlPhase.REQUESTED, ControlPhase.ACCEPTED,
            ControlPhase.RECONCILING, ControlPhase.UNKNOWN)

    val needsCheck: Boolean
        get() = phase == ControlPhase.RECONCILING || phase == ControlPhase.UNKNOWN
}
