// Part of the stand-in for the assistant server, which can't be had here: the sound it makes.
package ca.tallanor.alice.stubs

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin

/** Sine tones as PCM s16le mono, for reply audio and for the music tracks (as WAV). */
internal object StandInTones {
    /** Sample rate of reply audio. */
    const val REPLY_RATE = 24_000

    fun pcm(hz: Double, millis: Int, rate: Int): ByteArray {
        val samples = rate * millis / 1000
        val out = ByteArray(samples * 2)
        for (i in 0 until samples) {
            val value = (sin(2 * PI * hz * i / rate) * 8000).toInt()
            out[2 * i] = value.toByte()
            out[2 * i + 1] = (value shr 8).toByte()
        }
        return out
    }

    /** A reply's voice: 60 ms a character, between 0.3 s and 5 s. */
    fun reply(text: String): ByteArray = pcm(440.0, (text.length * 60).coerceIn(300, 5000), REPLY_RATE)

    /** PCM wrapped in a 44-byte RIFF/WAVE header. */
    fun wav(pcm: ByteArray, rate: Int): ByteArray = ByteBuffer.allocate(44 + pcm.size).order(ByteOrder.LITTLE_ENDIAN)
        .put("RIFF".toByteArray()).putInt(36 + pcm.size).put("WAVEfmt ".toByteArray())
        .putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
        .put("data".toByteArray()).putInt(pcm.size).put(pcm)
        .array()
}
