/*
 * Immutable conversation usage figures: context used and capacity, token and turn counts, an
 * optional percent and optional Unix-millisecond times, with counts defaulting to zero.
 */
package ca.tallanor.alice

data class ConversationMetrics(
    val contextUsed: Long = 0,
    val contextCapacity: Long = 0,
    val contextPercent: Double? = null,
    val inputTokens: Long = 0,
    val outputTokens: Long = 0,
    val totalTokens: Long = 0,
    val messageCount: Int = 0,
    val userTurns: Int = 0,
    val startedUnixMs: Long? = null,
    val updatedUnixMs: Long? = null,
)
