/*
 * Keeps an insertion-ordered, size-capped map of pending turns keyed by turn id. The new and
 * register methods build a PendingTurn and insert it, which may evict an older entry through
 * onEvicted; the mark methods swap in a copy with the new status. Queries filter by status, and
 * discardUnaccepted drops turns still SENDING or UNCERTAIN.
 */
package ca.tallanor.alice.aep

import java.util.UUID

/**
 * In-memory ledger for AEP transport turns.
 */
class TurnLedger(
    private val maxEntries: Int = DEFAULT_MAX_ENTRIES,
    private val onEvicted: (PendingTurn) -> Unit = {},
) {
    // Insertion order lets prune find the oldest turn; update rewrites a key without moving its
    // position.
    private val turns = linkedMapOf<String, PendingTurn>()

    init {
        // With zero, prune would evict each new turn at once.
        require(maxEntries > 0) { "maxEntries must be positive" }
    }

    fun newText(
        text: String,
        purpose: InputPurpose = InputPurpose.NEW_TURN,
        targetTurnId: String? = null,
    ): PendingTurn {
        val turn = PendingTurn(newTurnId(), TurnKind.TEXT, text, purpose = purpose, targetTurnId = targetTurnId)
        put(turn)
        return turn
    }

    fun newAudio(
        cachedAudioPath: String,
        purpose: InputPurpose = InputPurpose.NEW_TURN,
        targetTurnId: String? = null,
    ): PendingTurn {
        return registerAudio(newTurnId(), cachedAudioPath, purpose, targetTurnId)
    }

    // Reusing an existing id overwrites that entry in its old position.
    fun registerAudio(
        turnId: String,
        cachedAudioPath: String,
        purpose: InputPurpose = InputPurpose.NEW_TURN,
        targetTurnId: String? = null,
    ): PendingTurn {
        val turn = PendingTurn(turnId, TurnKind.AUDIO, null, cachedAudioPath, purpose = purpose, targetTurnId = targetTurnId)
        put(turn)
        return turn
    }

    fun markUncertain(turnId: String) {
        update(turnId) { it.copy(status = TurnStatus.UNCERTAIN) }
    }

    fun markAccepted(turnId: String) {
        update(turnId) { it.copy(status = TurnStatus.ACCEPTED) }
    }

    fun markFailed(turnId: String) {
        update(turnId) { it.copy(status = TurnStatus.FAILED) }
    }

    fun get(turnId: String): PendingTurn? = turns[turnId]

    fun uncertain(): List<PendingTurn> = turns.values.filter { it.status == TurnStatus.UNCERTAIN }

    fun unaccepted(): List<PendingTurn> = turns.values.filter {
        it.status == TurnStatus.SENDING || it.status == TurnStatus.UNCERTAIN
    }

    fun remove(turnId: String): PendingTurn? = turns.remove(turnId)

    fun discardUnaccepted(): List<PendingTurn> {
        // unaccepted returns a separate list, so removing from turns while looping over it is
        // allowed.
        val discarded = unaccepted()
        discarded.forEach { turns.remove(it.id) }
        return discarded
    }

    /** Drops local turn entries without server notification. */
    fun clear() {
        turns.clear()
    }

    fun size(): Int = turns.size

    private fun put(turn: PendingTurn) {
        turns[turn.id] = turn
        prune()
    }

    private fun update(turnId: String, transform: (PendingTurn) -> PendingTurn) {
        // Unknown ids are ignored, so marking an evicted or removed turn does nothing.
        turns[turnId]?.let { turns[turnId] = transform(it) }
    }

    // Evicts the oldest accepted or failed turn first, otherwise the oldest turn.
    private fun prune() {
        // Example: cap 2 holding SENDING a and ACCEPTED b; adding c evicts b, leaving a even
        // though it is older.
        while (turns.size > maxEntries) {
            val evictedKey = turns.entries.firstOrNull { (_, turn) ->
                turn.status == TurnStatus.ACCEPTED || turn.status == TurnStatus.FAILED
            }?.key ?: turns.keys.first()
            // onEvicted gets each turn after it has left the map.
            turns.remove(evictedKey)?.let(onEvicted)
        }
    }

    companion object {
        const val DEFAULT_MAX_ENTRIES = 128

        /**
         * Stripping dashes leaves a prefix plus 32 hex characters.
         */
        fun newTurnId(): String = "turn_${UUID.randomUUID().toString().replace("-", "")}"
        fun newEventId(): String = "evt_${UUID.randomUUID().toString().replace("-", "")}"
        fun newStreamId(): String = "stream_${UUID.randomUUID().toString().replace("-", "")}"
    }
}
