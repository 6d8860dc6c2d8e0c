/*
 * Sets the phone music cache limits: a 512 MiB LRU size cap, seven days of idle age before expiry,
 * and at least six hours between cleanup sweeps.
 */
package ca.tallanor.alice.media

import androidx.media3.common.Player

object PhoneMusicCachePolicy {
    const val MAX_BYTES = 512L * 1024L * 1024L
    const val MAX_AGE_MS = 7L * 24L * 60L * 60L * 1000L
    const val CLEANUP_RECHECK_MS = 6L * 60L * 60L * 1000L

    /**
     * A zero or negative access time is always expired, and a time later than nowMs never is.
     */
    fun isExpired(lastAccessMs: Long, nowMs: Long): Boolean =
        lastAccessMs <= 0L || (
            nowMs > lastAccessMs && nowMs - lastAccessMs > MAX_AGE_MS
        )

    fun cleanupDue(lastCleanupMs: Long, nowMs: Long): Boolean =
        lastCleanupMs <= 0L || (
            nowMs > lastCleanupMs && nowMs - lastCleanupMs >= CLEANUP_RECHECK_MS
        )

    fun shouldPrefetchNext(repeatMode: Int): Boolean =
        repeatMode != Player.REPEAT_MODE_ONE
}
