/*
 * Starts a queue of items on PhoneMusicPlaybackService by connecting a MediaController to that
 * service's session. It replaces the queue with shuffle and repeat turned off, then prepares and
 * plays. The controller future is awaited as a suspending call, and the controller is released in
 * finally even if a step throws.
 */
package ca.tallanor.alice.media

import android.content.ComponentName
import android.content.Context

import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken

import com.google.common.util.concurrent.ListenableFuture

import java.util.concurrent.Executor

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

object PhoneMusicPlayback {
    suspend fun play(context: Context, mediaItems: List<MediaItem>) {
        require(mediaItems.isNotEmpty()) { "music queue is empty" }
        // Controller calls must happen on the thread that built the controller, so the whole block
        // runs on Main.
        withContext(Dispatchers.Main.immediate) {
            val token = SessionToken(
                context.applicationContext,
                ComponentName(context.applicationContext, PhoneMusicPlaybackService::class.java),
            )
            val future = MediaController.Builder(context.applicationContext, token).buildAsync()
            try {
                val controller = future.awaitController()
                controller.shuffleModeEnabled = false
                controller.repeatMode = Player.REPEAT_MODE_OFF
                // Passing true resets playback to the first item's default position.
                controller.setMediaItems(mediaItems, true)
                controller.prepare()
                controller.play()
            } finally {
                MediaController.releaseFuture(future)
            }
        }
    }

    private suspend fun ListenableFuture<MediaController>.awaitController(): MediaController =
        suspendCancellableCoroutine { continuation ->
            addListener(
                {
                    try {
                        continuation.resume(get())
                    } catch (throwable: Throwable) {
                        // get() wraps failures in ExecutionException, so the cause is passed on to
                        // give callers the real error.
                        continuation.resumeWithException(throwable.cause ?: throwable)
                    }
                },
                Executor { command -> command.run() },
            )
            continuation.invokeOnCancellation {
                // Cancelling the coroutine also cancels the pending connection.
                cancel(true)
            }
        }
}
