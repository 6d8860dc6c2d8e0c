/*
 * Holds one display row built from a message, with an interim flag.
 */
package ca.tallanor.alice

internal data class ConversationProjectionRow(
    val id: String,
    val role: String,
    val content: String,
    val interim: Boolean = false,
    val timestampUnixMs: Long? = null,
    val attachments: List<ConversationAttachment> = emptyList()
)
