/*
 * Immutable value naming an image by id, with optional pixel dimensions.
 */
package ca.tallanor.alice

data class ConversationAttachment(
    val imageId: String,
    val width: Int? = null,
    val height: Int? = null,
)
