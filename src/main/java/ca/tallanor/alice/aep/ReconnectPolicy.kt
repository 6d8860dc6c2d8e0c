/*
 * Holds reconnect and dedupe settings as an immutable value, with a default for every field.
 */
package ca.tallanor.alice.aep

data class ReconnectPolicy(
    val safeRetryKey: String = "turn_id",
    val dedupeScope: String = "process",
    val dedupeTtlSeconds: Int = 600,
    val backoffMinMs: Long = 500,
    val backoffMaxMs: Long = 15_000,
    val jitter: Boolean = true,
)
