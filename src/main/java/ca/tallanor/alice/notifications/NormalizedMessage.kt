package ca.tallanor.alice.notifications

/**
 * One message of a messaging-style notification, as NotificationNormalizer cleans it.
 */
data class NormalizedMessage(
    val sender: String?,
    val text: String,
    val timestampUnixMs: Long,
)
