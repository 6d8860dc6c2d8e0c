/*
 * Immutable record of a contact's ids and name, plus its number in raw and normalized form.
 */
package ca.tallanor.alice.contacts

data class ContactTokenIdentity(
    val contactId: Long,
    val dataId: Long,
    val number: String,
    val normalizedNumber: String,
    val displayName: String
)
