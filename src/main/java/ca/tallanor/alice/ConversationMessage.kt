/*
 * Immutable message record holding a role and text, an optional sequence, platform id and
 * timestamp, a truncation flag and image attachments.
 */
package ca.tallanor.alice

data class ConversationMessage(
    val id: String,
    val role: String,
    val content: String,
    val sequence: Long? = null,
    val platformMessageId: String? = null,
    val timestampUnixMs: Long? = null,
    val truncated: Boolean = false,
    val attachments: List<ConversationAttachment> = emptyList(),
)
