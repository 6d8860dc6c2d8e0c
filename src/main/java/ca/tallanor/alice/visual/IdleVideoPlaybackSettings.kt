/*
 * Holds idle video timing in seconds and exposes it as clamped milliseconds.
 */
package ca.tallanor.alice.visual

data class IdleVideoPlaybackSettings(
    val enabled: Boolean = true,
    val startDelaySeconds: Int = 0,
    val gapMinSeconds: Int = 2,
    val gapMaxSeconds: Int = 5,
) {
    val startDelayMillis: Long get() = startDelaySeconds.coerceAtLeast(0) * 1000L
    val gapMinMillis: Long get() = gapMinSeconds.coerceAtLeast(0) * 1000L
    /**
     * Max is raised to the raw min, so min 5 and max 3 yields 5000.
     */
    val gapMaxMillis: Long get() = gapMaxSeconds.coerceAtLeast(gapMinSeconds) * 1000L
}
