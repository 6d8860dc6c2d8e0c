package ca.tallanor.alice

import android.os.SystemClock

/**
 * Elapsed-realtime time source: `SystemClock.elapsedRealtime()`
 * — monotonic, so it doesn't move when the wall clock is adjusted.
 */
internal object ElapsedRealtimeSource : () -> Long {
    /**
     * Milliseconds since boot, counting time spent in deep sleep.
     */
    override fun invoke(): Long = SystemClock.elapsedRealtime()
}
