/*
 * Tests the music command, the MUSIC view and the media playback service under Robolectric, using
 * the pairing, chat and command helpers that AppTest and the other test files provide. Before each
 * test, a ShadowAudioTrack listener counts the bytes ExoPlayer writes. Past 50,000 bytes it blocks
 * the writing thread on a latch that only stopService releases, so playback is still under way
 * while the screen is checked. Tests that open the music view first create the service or make it
 * unbindable, and only then pair.
 */
package ca.tallanor.alice

import android.content.ComponentName
import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.media3.common.MediaItem
import androidx.media3.session.MediaSessionService
import ca.tallanor.alice.media.PhoneMusicCache
import ca.tallanor.alice.media.PhoneMusicCachePolicy
import ca.tallanor.alice.media.PhoneMusicDuckingPolicy
import ca.tallanor.alice.media.PhoneMusicPlaybackService
import java.util.concurrent.CountDownLatch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAudioTrack

/** The music command, the MUSIC view and the playback service, whose ExoPlayer plays into Robolectric's AudioTrack. */
class MusicTest : AppTest() {
    /**
     * Set by startService so stopService can destroy it; stays null in tests that never start the
     * service.
     */
    private var service: ServiceController<PhoneMusicPlaybackService>? = null
    private val playing = CountDownLatch(1)
    @Volatile private var played = 0

    @Before
    fun speaker() {
        // After a little music the player waits, so it is still playing when the screen is checked.
        ShadowAudioTrack.addAudioDataListener { _, bytes, _ ->
            played += bytes.size
            // The write that takes the total past 50,000 bytes, and every later one, blocks until
            // the latch is counted down.
            if (played > 50_000) playing.await()
        }
    }

    @After
    fun stopService() {
        // Frees any writer blocked in the listener before the service, if one was created, is
        // destroyed.
        playing.countDown()
        service?.destroy()
    }

    /**
     * The declared service, bound as Android binds it. On a phone it keeps running once it plays
     * (media3 starts it in the foreground); Robolectric's own binding would end it with its last
     * controller, so the test keeps it created.
     */
    private fun startService(): PhoneMusicPlaybackService {
        val intent = Intent(MediaSessionService.SERVICE_INTERFACE).setClassName(app, PhoneMusicPlaybackService::class.java.name)
        val controller = Robolectric.buildService(PhoneMusicPlaybackService::class.java, intent).create().also { service = it }
        // Makes any bindService call for this intent connect to this created instance, through the
        // binder its onBind returned.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, ComponentName(app, PhoneMusicPlaybackService::class.java), controller.get().onBind(intent))
        return controller.get()
    }

    /** Has the stand-in send music.play for [manifestUrl]; returns the reason it failed with. */
    private fun failedPlay(manifestUrl: String): String {
        val result = command("music.play", "{\"manifest_url\": \"$manifestUrl\"}")
        assertEquals("failed", result.optString("status"))
        return result.getJSONObject("result").optString("reason")
    }

    @Test
    fun musicCommandPlaysTheManifestAndTheMusicViewControlsIt() {
        startService()
        pair()
        say("/music")
        // Both conditions are needed: past 50,000 bytes the player is held playing, and the
        // command.result shows the command has finished.
        waitFor { played > 50_000 && server.commandResults.isNotEmpty() }
        assertEquals("ok", server.commandResults.single().optString("status"))
        compose.onNodeWithTag("view-music").performClick()
        waitFor { compose.onAllNodes(hasText("3 tracks")).fetchSemanticsNodes().isNotEmpty() }
        // The button's description flips between Pause and Play, so finding Pause again after Play
        // shows that playback resumed.
        compose.onNodeWithContentDescription("Pause").performClick()
        compose.onNodeWithContentDescription("Play").performClick()
        compose.onNodeWithContentDescription("Pause").assertExists()
        compose.onNodeWithContentDescription("Next track").performClick()
        waitFor { compose.onAllNodes(hasText("Tone 2")).fetchSemanticsNodes().isNotEmpty() }
        assertTrue(PhoneMusicCache.resources(app).cache.keys.isNotEmpty())
    }

    @Test
    fun recordingDucksTheMusic() {
        val service = startService()
        pair()
        compose.onNodeWithTag("view-music").performClick()
        waitFor { service.sessions.isNotEmpty() }
        val player = service.sessions.single().player
        compose.onNodeWithTag("view-avatar").performClick()
        allowMicrophone()
        microphone(3_200)
        // The tap in allowMicrophone only asked for the microphone, so this tap starts the
        // recording.
        tapAlice()
        // The ducked level is compared exactly with the policy's value for full volume; stopping
        // the recording on the next tap brings it back to 1.
        waitFor { player.volume == PhoneMusicDuckingPolicy.duckedVolume(1f) }
        tapAlice()
        waitFor { player.volume == 1f }
    }

    @Test
    fun withoutItsServiceTheMusicViewShowsItIsUnavailable() {
        // Binding to the service now fails, so the view shows its unavailable text instead of
        // controls.
        shadowOf(app).declareComponentUnbindable(ComponentName(app, PhoneMusicPlaybackService::class.java))
        pair()
        compose.onNodeWithTag("view-music").performClick()
        waitFor { compose.onAllNodes(hasText("Music player unavailable")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun manifestsFromElsewhereOrMiscountedAreRefusedAndOldCacheIsCleaned() {
        pair()
        val url = synchronized(server.lock) { server.newManifest(claimedTracks = 4) }
        // Only the host name changes, and this URL's count is also wrong, yet the host is what
        // gets refused.
        assertEquals("untrusted_manifest_host", failedPlay(url.replace("127.0.0.1", "localhost")))
        // With the original host, the manifest's claim of four tracks is what fails.
        assertEquals("track_count_mismatch", failedPlay(url))
        // A track cached the way the prefetcher caches one, last played now.
        val key = "alice-phone-v1:" + "0".repeat(64)
        val track = MediaItem.Builder().setUri("$url/tracks/1").setCustomCacheKey(key).build()
        PhoneMusicCache.newWriter(app, track)!!.cache()
        PhoneMusicCache.touch(app, track)
        // The same cache object is checked after both cleanups.
        val cache = PhoneMusicCache.resources(app).cache
        val now = System.currentTimeMillis()
        // The track is touched at now, so a cleanup 60 s before now + MAX_AGE_MS keeps its entry,
        // and one 60 s after that time removes it.
        PhoneMusicCache.cleanupExpired(app, now + PhoneMusicCachePolicy.MAX_AGE_MS - 60_000)
        assertTrue(key in cache.keys)
        PhoneMusicCache.cleanupExpired(app, now + PhoneMusicCachePolicy.MAX_AGE_MS + 60_000)
        assertTrue(key !in cache.keys)
    }
}
