package ca.tallanor.alice.contacts

/**
 * unique lives in the body, so equals, toString and copy ignore it.
 */
data class SmsRecipientResolution(
    val status: String,
    val reason: String,
    val candidates: List<RankedSmsRecipient>,
    val scannedContacts: Int
) {
    // The sole candidate, but only when the status is "unique".
    val unique: RankedSmsRecipient?
        get() = candidates.singleOrNull()?.takeIf { status == "unique" }
}
