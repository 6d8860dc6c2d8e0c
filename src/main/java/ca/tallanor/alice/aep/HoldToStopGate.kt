package ca.tallanor.alice.aep

/**
 * Time-driven "hold" gesture for the stop affordance.
 *
 * Pressing starts a timer that fills a progress ring; only when it completes
 * does it emit a stop intent. Releasing or sliding off before then cancels
 * the request.
 *
 * Pure and clock-agnostic: callers supply timestamps, so it is verifiable
 * without Android or a live animation clock.
 */
class HoldToStopGate(
    private val holdMs: Long = 1_000L,
) {
    init {
        // Keeps fraction from dividing by a zero interval.
        require(holdMs > 0) { "Hold interval must be positive" }
    }

    private var startMs: Long? = null
    private var fired = false

    /** Press begins a hold. */
    fun begin(nowMs: Long) {
        startMs = nowMs
        // Pressing again after a completed hold rearms it, so each press fires at most once.
        fired = false
    }

    /** Ring fill fraction in [0, 1] at [nowMs] (0 when not held). */
    fun fraction(nowMs: Long): Float =
        startMs?.let { ((nowMs - it).coerceAtLeast(0L).toFloat() / holdMs).coerceIn(0f, 1f) } ?: 0f

    /** Returns true exactly once when the hold completes, then locks until reset. */
    fun advance(nowMs: Long): Boolean {
        // With the default 1000 ms, fraction is 0.25 after 250 ms; this fires at 1000 ms, then
        // returns false.
        if (startMs == null || fired || fraction(nowMs) < 1f) return false
        fired = true
        return true
    }

    /** Release or cancellation aborts the hold. */
    fun cancel() {
        startMs = null
        fired = false
    }
}
