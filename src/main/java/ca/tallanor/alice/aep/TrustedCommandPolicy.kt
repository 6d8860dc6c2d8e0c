package ca.tallanor.alice.aep

/**
 * Classifies a trusted command against its stored journal record.
 *
 * A matching action and fingerprint replays the stored state; any different
 * action or fingerprint is a mismatch.
 */
object TrustedCommandPolicy {
    fun classify(
        existing: TrustedCommandRecord?,
        action: String,
        fingerprint: String,
        // True when a row is stored for this command even though no record
        // was passed; such a command is treated as still in progress.
        storedRecordPresent: Boolean = existing != null,
    ): TrustedCommandClaim = when {
        // A stored row without a record counts as in progress, so a retry is not treated as new.
        existing == null -> if (storedRecordPresent) TrustedCommandClaim.InProgress else TrustedCommandClaim.New
        existing.action != action || existing.fingerprint != fingerprint -> TrustedCommandClaim.Mismatch
        // A finished matching record replays its stored status, defaulting to "failed" when none
        // was kept.
        existing.state == TrustedCommandRecord.State.IN_PROGRESS -> TrustedCommandClaim.InProgress
        else -> TrustedCommandClaim.Completed(existing.status ?: "failed", existing.resultJson)
    }
}
