/*
 * Produces reconnect delays that double each attempt from a minimum up to a cap, optionally
 * jittered; reset restarts the sequence.
 */
package ca.tallanor.alice.aep

import kotlin.random.Random

/**
 * Capped exponential backoff with optional jitter around each delay.
 */
class ReconnectBackoff(
    private var minMs: Long = 500,
    private var maxMs: Long = 15_000,
    private var jitter: Boolean = true
) {
    private var attempt = 0

    fun configure(policy: ReconnectPolicy) {
        minMs = policy.backoffMinMs.coerceAtLeast(100)
        maxMs = policy.backoffMaxMs.coerceAtLeast(minMs)
        jitter = policy.jitter
    }

    fun nextDelayMs(): Long {
        // The shift cap of 20 keeps the multiplier near a million, avoiding Long overflow; with
        // defaults: 500, 1000, 2000, 4000, 8000, then 15000.
        val shift = attempt.coerceAtMost(20)
        val ceiling = minOf(maxMs, minMs * (1L shl shift))
        attempt += 1
        if (!jitter || ceiling <= 1) return ceiling
        // Jitter draws from 75% up to 125% of the ceiling, never above maxMs; at 15000 the range
        // is 11250 to 14999.
        val minimum = (ceiling * 3 / 4).coerceAtLeast(1)
        val maximum = (ceiling * 5 / 4).coerceAtMost(maxMs).coerceAtLeast(minimum + 1)
        return Random.nextLong(minimum, maximum)
    }

    fun reset() {
        attempt = 0
    }
}
