/*
 * Keeps at most one background download of the player's next queued item into PhoneMusicCache,
 * re-evaluated on each scheduleNext call. Each call checks the repeat-mode policy, the next index
 * and the item's custom cache key, and cancels running work when any of these rules it out. A lock
 * guards the active job, writer, key and a generation counter. Every launch and cancellation bumps
 * the generation, so a superseded coroutine leaves the shared state alone.
 */
package ca.tallanor.alice.media

import android.content.Context
import androidx.media3.common.Player
import androidx.media3.datasource.cache.CacheWriter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Prefetches the upcoming track into [PhoneMusicCache].
 */
internal class PhoneMusicPrefetcher(context: Context) {

    private val appContext = context.applicationContext
    /**
     * SupervisorJob stops one failed prefetch from cancelling the scope for later launches; IO
     * suits the blocking cache call.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val lock = Any()

    private var activeJob: Job? = null
    private var activeWriter: CacheWriter? = null
    private var activeKey: String? = null
    /**
     * A coroutine compares this to its captured value to know whether it still owns the shared
     * fields.
     */
    private var generation: Long = 0L

    /**
     * Re-evaluates the upcoming track.
     */
    fun scheduleNext(player: Player) {
        if (!PhoneMusicCachePolicy.shouldPrefetchNext(player.repeatMode)) {
            cancelActive()
            return
        }

        val currentIndex = player.currentMediaItemIndex
        val nextIndex = player.nextMediaItemIndex
        if (currentIndex < 0) {
            cancelActive()
            return
        }

        if (nextIndex < 0 || nextIndex >= player.mediaItemCount) {
            cancelActive()
            return
        }

        val nextItem = player.getMediaItemAt(nextIndex)
        // Items without a custom cache key are skipped, since the key drives the in-flight check
        // and touchKey.
        val key = nextItem.localConfiguration?.customCacheKey
        if (key == null) {
            cancelActive()
            return
        }

        synchronized(lock) {
            // If the same key is still downloading, the running job is kept rather than restarted.
            if (key == activeKey && activeJob?.isActive == true) {
                return
            }

            activeWriter?.cancel()
            activeJob?.cancel()
            activeWriter = null
            activeKey = key
            val jobGeneration = ++generation

            val job = scope.launch {
                try {
                    try {
                        PhoneMusicCache.maybeCleanupExpired(appContext)
                    } catch (_: Exception) {
                    }
                    val writer = try {
                        PhoneMusicCache.newWriter(appContext, nextItem)
                    } catch (_: Exception) {
                        null
                    } ?: return@launch

                    synchronized(lock) {
                        // The writer was built outside the lock; if cancelActive or a newer
                        // schedule ran meanwhile, it is dropped before caching.
                        if (generation != jobGeneration || activeKey != key) {
                            writer.cancel()
                            return@launch
                        }
                        activeWriter = writer
                    }

                    try {
                        PhoneMusicCache.touchKey(appContext, key)
                        writer.cache()
                        PhoneMusicCache.touchKey(appContext, key)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (_: Exception) {
                        // Best-effort prefetch only.
                    } finally {
                        synchronized(lock) {
                            // An older job finishing after a newer launch must not clear the newer
                            // job's state.
                            if (generation == jobGeneration) {
                                if (activeWriter === writer) {
                                    activeWriter = null
                                }
                                activeKey = null
                                activeJob = null
                            }
                        }
                    }
                } finally {
                    synchronized(lock) {
                        if (generation == jobGeneration && activeKey == key) {
                            activeWriter = null
                            activeKey = null
                            activeJob = null
                        }
                    }
                }
            }
            // Set while still holding the lock, so the coroutine's finally blocks cannot clear
            // state before activeJob exists.
            activeJob = job
        }
    }

    /** Stops in-flight prefetching (repeat mode off, player release, etc.). */
    fun cancelActive() {
        synchronized(lock) {
            // A coroutine that has not yet registered its writer will see itself as stale.
            generation += 1
            activeWriter?.cancel()
            activeJob?.cancel()
            activeWriter = null
            activeJob = null
            activeKey = null
        }
    }

    fun release() {
        cancelActive()
        scope.cancel()
    }
}
