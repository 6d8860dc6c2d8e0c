/*
 * Runs a media3 session around an ExoPlayer that reads through the phone music cache's data source
 * factory, lowers its volume while a recording is active, and keeps a prefetcher aimed at what
 * plays next. onCreate builds the player, starts the ducking collector, and adds a listener that
 * re-targets the prefetcher and touches the cache entry on item, readiness, shuffle and repeat
 * changes. It then starts a background cleanup of expired cache entries. onDestroy releases the
 * prefetcher, cancels both scopes, and then releases the player and the session.
 */
package ca.tallanor.alice.media

import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class PhoneMusicPlaybackService : MediaSessionService() {
    private var mediaSession: MediaSession? = null
    private var prefetcher: PhoneMusicPrefetcher? = null
    private val maintenanceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * The ducking collector changes player.volume, and ExoPlayer must be used from the thread it
     * was built on, so this scope runs on the main thread.
     */
    private val duckingScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    override fun onCreate() {
        super.onCreate()
        val audioAttributes = AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
            .build()

        val resources = PhoneMusicCache.resources(this)
        val mediaSourceFactory = DefaultMediaSourceFactory(this)
            .setDataSourceFactory(resources.playbackDataSourceFactory)
        val player = ExoPlayer.Builder(this)
            .setMediaSourceFactory(mediaSourceFactory)
            .build()
        // Passing true lets ExoPlayer manage audio focus for these attributes.
        player.setAudioAttributes(audioAttributes, true)
        // ExoPlayer pauses on headphone unplug.
        player.setHandleAudioBecomingNoisy(true)
        player.setWakeMode(C.WAKE_MODE_NETWORK)
        // The flag keeps a repeated true from saving the ducked volume as the one to restore. For
        // example, at volume 0.8 a true saves 0.8 and applies duckedVolume(0.8), a second true is
        // ignored, and a false restores 0.8.
        var recordingDuckActive = false
        var preRecordingVolume = player.volume
        duckingScope.launch {
            PhoneMusicDucking.recording.collect { recording ->
                if (recording && !recordingDuckActive) {
                    preRecordingVolume = player.volume.coerceIn(0f, 1f)
                    recordingDuckActive = true
                    player.volume = PhoneMusicDuckingPolicy.duckedVolume(preRecordingVolume)
                } else if (!recording && recordingDuckActive) {
                    recordingDuckActive = false
                    player.volume = preRecordingVolume
                }
            }
        }

        val queuePrefetcher = PhoneMusicPrefetcher(this).also { prefetcher = it }
        player.addListener(object : Player.Listener {
            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                // The old target is stale once the current item changes, so it is cancelled before
                // any new schedule.
                queuePrefetcher.cancelActive()
                mediaItem?.let { PhoneMusicCache.touch(this@PhoneMusicPlaybackService, it) }
                // While the player is not ready, scheduling waits for onPlaybackStateChanged to
                // report STATE_READY.
                if (player.playbackState == Player.STATE_READY) {
                    queuePrefetcher.scheduleNext(player)
                }
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                if (playbackState == Player.STATE_READY) {
                    player.currentMediaItem?.let { PhoneMusicCache.touch(this@PhoneMusicPlaybackService, it) }
                    queuePrefetcher.scheduleNext(player)
                }
            }

            override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {
                queuePrefetcher.cancelActive()
                if (player.playbackState == Player.STATE_READY) queuePrefetcher.scheduleNext(player)
            }

            override fun onRepeatModeChanged(repeatMode: Int) {
                queuePrefetcher.cancelActive()
                if (player.playbackState == Player.STATE_READY) queuePrefetcher.scheduleNext(player)
            }
        })
        mediaSession = MediaSession.Builder(this, player).build()
        maintenanceScope.launch {
            // Cleanup errors are swallowed, so a failed sweep neither crashes the service nor
            // cancels the scope.
            try {
                PhoneMusicCache.cleanupExpired(this@PhoneMusicPlaybackService)
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Every controller gets the same session, and it is null after onDestroy.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = mediaSession

    override fun onDestroy() {
        prefetcher?.release()
        prefetcher = null
        maintenanceScope.cancel()
        duckingScope.cancel()
        mediaSession?.run {
            player.release()
            release()
        }
        mediaSession = null
        super.onDestroy()
    }
}
