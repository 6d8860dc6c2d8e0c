/*
 * Holds one phone data row of a contact, the identity that tokens are bound to.
 */
package ca.tallanor.alice.contacts

data class ContactPhoneRow(
    val contactId: Long,
    val dataId: Long,
    val displayName: String,
    val number: String,
    val normalizedNumber: String,
    val type: Int,
    val label: String?,
    val superPrimary: Boolean = false,
    val primary: Boolean = false,
)
