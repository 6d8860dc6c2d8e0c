/*
 * Mutable holder gathering one contact id's display name, phone rows and email rows.
 */
package ca.tallanor.alice.contacts

internal data class ContactAccumulator(
    val contactId: Long,
    var displayName: String,
    val phones: MutableList<ContactPhoneRow> = mutableListOf(),
    val emails: MutableList<ContactEmailRow> = mutableListOf()
)
