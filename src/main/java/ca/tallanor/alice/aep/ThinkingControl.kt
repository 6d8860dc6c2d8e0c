/*
 * Tracks a remote reasoning-effort setting across one connection, sending reads and changes
 * through send and reporting each state change via onState and failures via onError. connected and
 * disconnected reset all tracking, conversationChanged raises the generation floor and re-reads,
 * and receive filters incoming packets by connection, generation, epoch and revision so a lower
 * revision is not applied. The caller must call tick regularly: it times out unacknowledged
 * changes, marks stale state and schedules re-reads. Pending-change bookkeeping lives both in
 * state and in pendingSince, and the two are cleared together.
 */
package ca.tallanor.alice.aep

internal class ThinkingControl(
    private val nowMs: () -> Long,
    private val nextId: () -> String,
    private val send: (ThinkingCommand) -> Boolean,
    private val onState: (ThinkingState) -> Unit,
    private val onError: (String?) -> Unit,
) {
    /**
     * Changed only through update, so onState observes every change.
     */
    var state = ThinkingState()
        private set

    /**
     * Timestamps from nowMs; null means no event yet. lastSeen is the last accepted packet,
     * lastGet the last read sent, pendingSince the last change sent.
     */
    private var lastSeen: Long? = null
    private var lastGet: Long? = null
    private var pendingSince: Long? = null
    /**
     * Packets whose conversationGeneration is below this floor are dropped; it only rises until
     * connected or disconnected resets it.
     */
    private var minimumGeneration = 0L
    /**
     * Ids of outstanding reads in send order, letting protocolError tell read failures from change
     * failures.
     */
    private val readRequestIds = linkedSetOf<String>()

    private fun update(value: ThinkingState) {
        state = value
        onState(value)
    }

    /**
     * A blank id yields a null connectionId and negotiated false, so the requestState call at the
     * end sends nothing.
     */
    fun connected(connectionId: String, negotiated: Boolean) {
        lastSeen = null
        lastGet = null
        pendingSince = null
        minimumGeneration = 0L
        readRequestIds.clear()
        update(
            ThinkingState(
                connectionId = connectionId.ifBlank { null },
                negotiated = negotiated && connectionId.isNotBlank(),
            ),
        )
        requestState()
    }

    fun disconnected() {
        lastSeen = null
        lastGet = null
        pendingSince = null
        minimumGeneration = 0L
        readRequestIds.clear()
        update(ThinkingState())
    }

    /**
     * Drops any pending change without calling onError; late replies to it no longer match
     * pendingRequestId.
     */
    fun conversationChanged(generation: Long?) {
        minimumGeneration = maxOf(minimumGeneration, generation ?: 0L)
        pendingSince = null
        lastSeen = null
        update(
            state.copy(
                fresh = false,
                pendingRequestId = null,
                pendingEffort = null,
                error = null,
            ),
        )
        requestState()
    }

    fun requestState() {
        // Reads go out only after negotiation on a known connection.
        if (!state.negotiated || state.connectionId == null) return
        lastGet = nowMs()
        val id = nextId()
        readRequestIds.add(id)
        // Keeps the set bounded by evicting the oldest id; adding a 17th id removes the first.
        while (readRequestIds.size > MAX_READ_REQUESTS) {
            readRequestIds.remove(readRequestIds.first())
        }
        // A failed send leaves the id recorded and only marks the state stale, so tick retries
        // later.
        if (!send(ThinkingCommand.Get(id))) {
            update(state.copy(fresh = false))
        }
    }

    fun toggle(allowed: Boolean): Boolean {
        if (!allowed || !state.canToggle) return false
        // The current snapshot's epoch and revision travel with the change so it can be checked
        // against them.
        val snapshot = state.snapshot ?: return false
        val id = nextId()
        val desired = state.nextEffort
        pendingSince = nowMs()
        // Pending is recorded before sending; if send fails, failPending clears it and re-reads
        // instead of resending.
        update(state.copy(pendingRequestId = id, pendingEffort = desired, error = null))
        return if (send(
                ThinkingCommand.Set(
                    id = id,
                    effort = desired,
                    epoch = snapshot.serverEpoch,
                    revision = snapshot.revision,
                ),
            )
        ) {
            true
        } else {
            failPending("send_failed")
            false
        }
    }

    /**
     * Returns true only when the packet replaced the stored snapshot; the generation argument
     * raises the floor even for rejected packets.
     */
    fun receive(packet: ThinkingPacket, generation: Long? = null): Boolean {
        minimumGeneration = maxOf(minimumGeneration, generation ?: 0L)
        val snapshot = packet.snapshot
        val old = state.snapshot
        if (!state.negotiated ||
            packet.connectionId != state.connectionId ||
            !snapshot.valid() ||
            snapshot.conversationGeneration < minimumGeneration ||
            packet.status !in setOf("snapshot", "applied", "rejected") ||
            old != null && snapshot.serverEpoch != old.serverEpoch
        ) {
            return false
        }
        val matching = state.pendingRequestId != null &&
            packet.requestId == state.pendingRequestId &&
            packet.status in setOf("applied", "rejected")
        // An older revision is not stored, but a matching reply still settles against the current
        // snapshot: revision 5 stored, applied reply at revision 4 settles using revision 5.
        if (old != null && snapshot.revision < old.revision) {
            if (matching) settle(packet, state.snapshot)
            return false
        }
        // A different snapshot at an equal revision is ignored, leaving any pending change to time
        // out.
        if (old != null && snapshot.revision == old.revision && snapshot != old) {
            return false
        }
        packet.requestId?.let(readRequestIds::remove)
        lastSeen = nowMs()
        minimumGeneration = maxOf(minimumGeneration, snapshot.conversationGeneration)
        // A change of generation or session with a change still pending fails it, since the
        // requested change targeted the old conversation.
        val conversationChanged = old != null &&
            (snapshot.conversationGeneration != old.conversationGeneration || snapshot.sessionId != old.sessionId)
        update(state.copy(snapshot = snapshot, fresh = true))
        if (matching) {
            settle(packet, snapshot)
        } else if (conversationChanged && state.pending) {
            failPending("conversation_changed")
        }
        return true
    }

    private fun settle(packet: ThinkingPacket, actual: ThinkingSnapshot?) {
        // Example: pendingEffort "high" and an applied reply reporting "medium" gives
        // state_changed; a rejection without its own error gives runtime_unavailable.
        val error = when {
            packet.status == "rejected" -> packet.error ?: "runtime_unavailable"
            actual == null || !actual.known || actual.effort != state.pendingEffort -> "state_changed"
            else -> null
        }
        pendingSince = null
        update(
            state.copy(
                pendingRequestId = null,
                pendingEffort = null,
                error = error,
            ),
        )
        if (error != null) onError(ThinkingPolicy.errorMessage(error))
    }

    /**
     * Returns true when requestId belongs to an outstanding read or to the pending change.
     */
    fun protocolError(requestId: String?, code: String): Boolean {
        if (requestId == null) return false
        if (readRequestIds.remove(requestId)) {
            // These codes turn negotiation off and clear the snapshot, so no further reads are
            // sent until connected runs again.
            if (code in setOf("unsupported_event", "capability_missing")) {
                val wasPending = state.pending
                pendingSince = null
                update(
                    state.copy(
                        negotiated = false,
                        snapshot = null,
                        fresh = false,
                        pendingRequestId = null,
                        pendingEffort = null,
                        error = if (wasPending) "runtime_unavailable" else state.error,
                    ),
                )
                if (wasPending) onError(ThinkingPolicy.errorMessage("runtime_unavailable"))
            } else {
                update(state.copy(fresh = false))
            }
            return true
        }
        if (requestId != state.pendingRequestId) return false
        failPending(code)
        return true
    }

    /**
     * Records the code, reports it, then re-reads the actual state; the change itself is not
     * resent.
     */
    private fun failPending(code: String) {
        val message = ThinkingPolicy.errorMessage(code)
        pendingSince = null
        update(
            state.copy(
                fresh = false,
                pendingRequestId = null,
                pendingEffort = null,
                error = code,
            ),
        )
        onError(message)
        requestState()
    }

    fun tick() {
        val now = nowMs()
        // With no pendingSince the difference is zero; a change sent at 1000 times out at a tick
        // at 9000 or later.
        if (state.pending && now - (pendingSince ?: now) >= ThinkingPolicy.ACK_TIMEOUT_MS) {
            failPending("timeout")
        }
        // A null lastSeen counts as just seen, so freshness is not dropped here.
        if (state.fresh && now - (lastSeen ?: now) >= ThinkingPolicy.FRESHNESS_MS) {
            update(state.copy(fresh = false))
        }
        // Half of Long.MIN_VALUE keeps the subtraction from overflowing when no read was sent yet.
        if (!state.fresh && state.negotiated &&
            now - (lastGet ?: (Long.MIN_VALUE / 2)) >= ThinkingPolicy.REFRESH_INTERVAL_MS
        ) {
            // For example, with lastGet at 10000, ticks from 14000 onward re-read while the state
            // stays stale.
            requestState()
        }
    }

    private companion object {
        const val MAX_READ_REQUESTS = 16
    }
}
