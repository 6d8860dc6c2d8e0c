/*
 * Immutable value holding a contact's ids, name, and raw and normalized number.
 */
package ca.tallanor.alice.contacts

data class ResolvedContactPhone(
    val contactId: Long,
    val dataId: Long,
    val displayName: String,
    val number: String,
    val normalizedNumber: String
)
