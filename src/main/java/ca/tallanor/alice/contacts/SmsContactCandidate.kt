/*
 * One contact with its phone candidates; the name sets default to empty.
 */
package ca.tallanor.alice.contacts

data class SmsContactCandidate(
    val contactId: Long,
    val displayName: String,
    val names: Set<String> = emptySet(),
    val phoneticNames: Set<String> = emptySet(),
    val phones: List<SmsPhoneCandidate>
)
