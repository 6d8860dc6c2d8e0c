/*
 * Pairs a phone candidate with its score, match text and automatic flag.
 */
package ca.tallanor.alice.contacts

data class RankedSmsRecipient(
    val phone: SmsPhoneCandidate,
    val score: Double,
    val match: String,
    val automatic: Boolean
)
