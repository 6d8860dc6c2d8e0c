/*
 * Pairs a merged conversation message list with a flag for keeping the older window.
 */
package ca.tallanor.alice

data class RefreshedConversationMerge(
    val messages: List<ConversationMessage>,
    val preservesOlderWindow: Boolean,
)
