/*
 * Immutable snapshot of a conversation's loaded messages, paging flags and cursor, metrics and
 * error, where the defaults give an empty, idle state.
 */
package ca.tallanor.alice

data class ConversationHistoryState(
    val sessionId: String? = null,
    val messages: List<ConversationMessage> = emptyList(),
    val loading: Boolean = false,
    val loadingOlder: Boolean = false,
    val hasMore: Boolean = false,
    val beforeCursor: String? = null,
    val metrics: ConversationMetrics = ConversationMetrics(),
    val error: String? = null,
)
