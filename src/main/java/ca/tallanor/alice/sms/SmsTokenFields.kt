/*
 * Holds the message, thread and timing values tied to one issued token.
 */
package ca.tallanor.alice.sms

internal data class SmsTokenFields(
    val messageId: Long,
    val threadId: Long,
    val dateMs: Long,
    val subscriptionId: Int,
    val issuedAtMs: Long,
)
