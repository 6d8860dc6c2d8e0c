/*
 * One email data row of a contact, collected during a search.
 */
package ca.tallanor.alice.contacts

internal data class ContactEmailRow(
    val contactId: Long,
    val dataId: Long,
    val displayName: String,
    val address: String,
    val type: Int,
    val label: String?,
)
