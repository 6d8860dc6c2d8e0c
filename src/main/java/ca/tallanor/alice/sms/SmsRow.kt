/*
 * Holds the fields of one stored SMS message.
 */
package ca.tallanor.alice.sms

internal data class SmsRow(
    val id: Long,
    val threadId: Long,
    val address: String,
    val body: String,
    val dateMs: Long,
    val type: Int,
    val subscriptionId: Int,
)
