/*
 * One contact phone with its destination key and label; both primary flags default to false.
 */
package ca.tallanor.alice.contacts

data class SmsPhoneCandidate(
    val contactId: Long,
    val dataId: Long,
    val displayName: String,
    val number: String,
    val destinationKey: String,
    val label: String,
    val superPrimary: Boolean = false,
    val primary: Boolean = false
)
