package ca.tallanor.alice

import ca.tallanor.alice.aep.TurnLedger

/** Draw a fresh event id from the ledger. */
internal class EventIdSource(
    private val ledger: TurnLedger.Companion,
) : () -> String {
    /**
     * Each call draws a new id from the ledger; nothing is cached.
     */
    override fun invoke(): String = ledger.newEventId()
}
