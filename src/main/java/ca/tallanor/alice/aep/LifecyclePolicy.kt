/*
 * Holds pure rules that decide whether a receipt or phase update applies to the current control,
 * whether a synced turn is hidden, and how wire phase names map to phases.
 */
package ca.tallanor.alice.aep

/**
 * Pure lifecycle decisions.
 */
object LifecyclePolicy {
    /**
     * Checks run in order, and the first mismatch rejects the receipt.
     */
    fun acceptsReceipt(
        control: LifecycleControl,
        operationId: String?,
        target: String?,
        activeTurn: String?,
        kind: ControlKind = ControlKind.STOP,
    ): Boolean {
        // While an operation is pending, a receipt for the other kind, such as a RESET against a
        // pending STOP, is refused.
        if (control.pending && control.kind != kind) return false
        // Example: control op "a" stopping turn t1; a STOP receipt with op "b" for t1 passes, one
        // for t2 fails.
        if (control.operationId != null && operationId != null &&
            control.operationId != operationId &&
            // A different operation id is still accepted for a stop of the
            // same target turn.
            !(kind == ControlKind.STOP && control.kind == kind &&
                target != null && target == control.targetTurnId)) return false
        if (control.pending && control.targetTurnId != null && target != null &&
            control.targetTurnId != target) return false
        // Example: target t1 while the active turn is t2 is accepted only if a pending control
        // targets t1.
        return target == null || activeTurn == null || target == activeTurn ||
            (control.pending && control.targetTurnId == target)
    }

    /** Once an operation has completed, ignore its later non-completed phases. */
    fun acceptsPhase(current: LifecycleControl, incoming: LifecycleControl): Boolean =
        current.operationId != incoming.operationId ||
            current.phase != ControlPhase.COMPLETED ||
            incoming.phase == ControlPhase.COMPLETED

    /**
     * Hides a turn only when the server is idle and no control is pending, and then only if the
     * server calls it terminal or a completed STOP targeted it.
     */
    fun suppressSyncedTurn(
        turn: String?,
        serverTerminal: Boolean,
        control: LifecycleControl,
        serverBusy: Boolean,
    ): Boolean {
        val stopTarget = turn != null && !serverBusy && !control.pending &&
            control.kind == ControlKind.STOP &&
            control.phase == ControlPhase.COMPLETED && control.targetTurnId == turn
        return turn != null && !serverBusy && !control.pending &&
            (serverTerminal || stopTarget)
    }

    /**
     * Unlisted strings fall back to UNKNOWN, which makes the control both pending and needsCheck.
     */
    fun phase(wire: String): ControlPhase = when (wire) {
        "accepted" -> ControlPhase.ACCEPTED
        "reconciling" -> ControlPhase.RECONCILING
        "completed" -> ControlPhase.COMPLETED
        "failed" -> ControlPhase.FAILED
        "unknown" -> ControlPhase.UNKNOWN
        else -> ControlPhase.UNKNOWN
    }
}
