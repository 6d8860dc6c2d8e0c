/*
 * Keeps one process-wide media3 disk cache for phone music, with two data source factories over
 * it: one for playback and one for prefetch writes. Items are identified by their MediaItem's
 * custom cache key. touch and touchKey store a last-access time for each key in shared
 * preferences. cleanupExpired removes cached resources whose stored time is missing or too old,
 * then drops preference entries that no longer have a cached resource. maybeCleanupExpired limits
 * how often that sweep runs, and resources are built lazily once and then reused.
 */
package ca.tallanor.alice.media

import android.content.Context

import androidx.media3.common.MediaItem
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.CacheWriter
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache

private const val PHONE_MUSIC_CACHE_DIRECTORY = "phone-music"
private const val PHONE_MUSIC_CACHE_PREFS = "phone_music_cache_access"

object PhoneMusicCache {
    data class Resources(
        val cache: SimpleCache,
        val playbackDataSourceFactory: CacheDataSource.Factory,
        val prefetchDataSourceFactory: CacheDataSource.Factory,
    )

    @Volatile private var resources: Resources? = null
    /**
     * Zero means no sweep has run in this process yet, which cleanupDue treats as due.
     */
    @Volatile private var lastCleanupMs: Long = 0L

    fun resources(context: Context): Resources = resources ?: synchronized(this) {
        resources ?: createResources(context.applicationContext).also { resources = it }
    }

    fun touch(context: Context, mediaItem: MediaItem) {
        // Items without a custom cache key are not tracked, just as newWriter skips them.
        val key = mediaItem.localConfiguration?.customCacheKey ?: return
        touchKey(context, key)
    }

    fun touchKey(context: Context, key: String) {
        context.applicationContext
            .getSharedPreferences(PHONE_MUSIC_CACHE_PREFS, Context.MODE_PRIVATE)
            .edit()
            .putLong(key, System.currentTimeMillis())
            .apply()
    }

    fun cleanupExpired(context: Context, nowMs: Long = System.currentTimeMillis()) {
        val appContext = context.applicationContext
        val cache = resources(appContext).cache
        val prefs = appContext.getSharedPreferences(PHONE_MUSIC_CACHE_PREFS, Context.MODE_PRIVATE)
        // The loop iterates a list copy of the keys because it removes resources while it runs.
        val cachedKeys = cache.keys.toList()
        val editor = prefs.edit()
        cachedKeys.forEach { key ->
            if (PhoneMusicCachePolicy.isExpired(prefs.getLong(key, 0L), nowMs)) {
                cache.removeResource(key)
                editor.remove(key)
            }
        }
        // The keys are read again after the removals, so the prune below also drops preference
        // entries for resources that left the cache some other way.
        val existingKeys = cache.keys
        prefs.all.keys.forEach { key ->
            if (key !in existingKeys) editor.remove(key)
        }
        editor.apply()
        lastCleanupMs = nowMs
    }

    fun maybeCleanupExpired(context: Context, nowMs: Long = System.currentTimeMillis()) {
        // A cheap unlocked check runs first, and the locked recheck stops two callers from both
        // sweeping when a sweep is due.
        if (!PhoneMusicCachePolicy.cleanupDue(lastCleanupMs, nowMs)) return
        synchronized(this) {
            if (PhoneMusicCachePolicy.cleanupDue(lastCleanupMs, nowMs)) {
                cleanupExpired(context, nowMs)
            }
        }
    }

    fun newWriter(context: Context, mediaItem: MediaItem): CacheWriter? {
        val local = mediaItem.localConfiguration ?: return null
        val key = local.customCacheKey ?: return null
        val dataSpec = DataSpec.Builder()
            .setUri(local.uri)
            .setKey(key)
            .build()
        // The two nulls mean no temporary buffer and no progress listener. Nothing is written
        // until the caller runs cache() on the returned writer.
        return CacheWriter(
            resources(context).prefetchDataSourceFactory.createDataSourceForDownloading(),
            dataSpec,
            null,
            null,
        )
    }

    private fun createResources(context: Context): Resources {
        val databaseProvider = StandaloneDatabaseProvider(context)
        val cache = SimpleCache(
            context.cacheDir.resolve(PHONE_MUSIC_CACHE_DIRECTORY),
            LeastRecentlyUsedCacheEvictor(PhoneMusicCachePolicy.MAX_BYTES),
            databaseProvider,
        )
        // Both factories share this upstream, and redirects that switch protocol are not followed.
        val upstream = DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(false)
        // If the cache fails during playback, the read falls back to the network instead of
        // failing, whereas prefetch keeps the default flags.
        val playback = CacheDataSource.Factory()
            .setCache(cache)
            .setUpstreamDataSourceFactory(upstream)
            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
        val prefetch = CacheDataSource.Factory()
            .setCache(cache)
            .setUpstreamDataSourceFactory(upstream)
        return Resources(cache, playback, prefetch)
    }
}
