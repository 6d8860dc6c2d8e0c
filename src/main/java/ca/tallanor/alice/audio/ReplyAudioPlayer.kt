package ca.tallanor.alice.audio

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.SystemClock
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicLong

/**
 * Plays one reply at a time as 16-bit PCM through a streaming AudioTrack. Chunks are queued and
 * written on a thread of the playback's own; finish() lets the queue run out and reports drained
 * once the playback head reaches what was written. A new start or stop ends the previous playback
 * without its callbacks.
 */
class ReplyAudioPlayer {
    private var playback: Playback? = null

    @Synchronized
    fun start(format: ReplyPcmFormat, onDrained: () -> Unit, onFailure: (String) -> Unit) {
        playback?.cancel()
        playback = Playback(format, onDrained, onFailure).also { it.start() }
    }

    @Synchronized
    fun write(chunk: ByteArray) {
        playback?.enqueue(chunk)
    }

    @Synchronized
    fun finish() {
        playback?.enqueue(END)
    }

    @Synchronized
    fun stop() {
        playback?.cancel()
        playback = null
    }

    /** Bytes received but not yet handed to the AudioTrack. */
    fun queuedBytes(): Long = playback?.queued?.get() ?: 0L

    private class Playback(
        private val format: ReplyPcmFormat,
        private val onDrained: () -> Unit,
        private val onFailure: (String) -> Unit,
    ) : Thread("alice-reply-audio") {
        private val queue = LinkedBlockingQueue<ByteArray>()
        val queued = AtomicLong()
        @Volatile private var cancelled = false

        fun enqueue(chunk: ByteArray) {
            if (chunk !== END) queued.addAndGet(chunk.size.toLong())
            queue.put(chunk)
        }

        fun cancel() {
            cancelled = true
            queue.put(END)
        }

        override fun run() {
            val track = try {
                val channelMask = if (format.channels == 1) AudioFormat.CHANNEL_OUT_MONO else AudioFormat.CHANNEL_OUT_STEREO
                AudioTrack.Builder()
                    .setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ASSISTANT)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build(),
                    )
                    .setAudioFormat(
                        AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(format.sampleRate)
                            .setChannelMask(channelMask)
                            .build(),
                    )
                    .setBufferSizeInBytes(
                        AudioTrack.getMinBufferSize(format.sampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT)
                            .coerceAtLeast(format.sampleRate * format.frameBytes / 5),
                    )
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .build()
            } catch (error: Exception) {
                if (!cancelled) onFailure("AudioTrack unavailable: ${error.message}")
                return
            }
            try {
                track.play()
                var frames = 0L
                while (!cancelled) {
                    val chunk = queue.take()
                    if (chunk === END) break
                    queued.addAndGet(-chunk.size.toLong())
                    var offset = 0
                    while (offset < chunk.size && !cancelled) {
                        val written = track.write(chunk, offset, chunk.size - offset)
                        if (written < 0) {
                            onFailure("AudioTrack write failed: $written")
                            return
                        }
                        offset += written
                    }
                    frames += chunk.size / format.frameBytes
                }
                // The head counts frames actually played; a stalled head gives up after the
                // audio's own length plus two seconds.
                val deadline = SystemClock.elapsedRealtime() + frames * 1_000L / format.sampleRate + 2_000L
                while (!cancelled && track.playbackHeadPosition.toLong() and 0xffffffffL < frames &&
                    SystemClock.elapsedRealtime() < deadline
                ) {
                    sleep(20)
                }
                if (!cancelled) onDrained()
            } catch (error: Exception) {
                if (!cancelled) onFailure("Reply playback failed: ${error.message}")
            } finally {
                runCatching { track.stop() }
                track.release()
            }
        }
    }

    private companion object {
        /** Marks the end of a playback's queue. */
        val END = ByteArray(0)
    }
}
