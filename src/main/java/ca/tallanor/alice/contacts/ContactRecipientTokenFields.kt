/*
 * Fields read back from a token that passed shape and age checks.
 */
package ca.tallanor.alice.contacts

data class ContactRecipientTokenFields(
    val contactId: Long,
    val dataId: Long,
    val issuedAtMs: Long,
)
