/*
 * Detects the start and end of speech in 16-bit little-endian PCM chunks by comparing each chunk's
 * RMS level with an adaptive threshold. Callers reset before a session and then feed chunks in
 * order. Each call advances elapsed time by the chunk's duration, updates the shared counters and
 * returns a Snapshot carrying at most one event. After END_OF_SPEECH or NO_SPEECH_TIMEOUT the
 * detector stays terminal until reset.
 */
package ca.tallanor.alice.audio

import kotlin.math.max
import kotlin.math.sqrt

class HandsFreeVad(
    private val sampleRate: Int = 16_000,
    private val minSpeechRms: Double = 900.0,
    private val noiseMultiplier: Double = 2.2,
    private val speechStartMs: Long = 240L,
    private val endSilenceMs: Long = 1_400L,
    private val noSpeechTimeoutMs: Long = 6_000L
) {
    data class Snapshot(
        val event: Event,
        val rms: Double,
        val threshold: Double,
        val elapsedMs: Long,
        val trailingSilenceMs: Long,
        val speechDetected: Boolean
    )

    enum class Event {
        NONE,
        SPEECH_STARTED,
        END_OF_SPEECH,
        NO_SPEECH_TIMEOUT
    }

    private var elapsedMs = 0L
    private var speechCandidateMs = 0L
    private var trailingSilenceMs = 0L
    private var speechDetected = false
    private var terminal = false
    private var noiseFloorRms = 450.0

    @Synchronized
    fun reset() {
        elapsedMs = 0L
        speechCandidateMs = 0L
        trailingSilenceMs = 0L
        speechDetected = false
        terminal = false
        noiseFloorRms = 450.0
    }

    @Synchronized
    fun feedPcm16Le(bytes: ByteArray): Snapshot {
        // After a terminal event, or for a chunk shorter than one sample, the call reports NONE
        // with zero RMS and leaves every counter unchanged.
        if (terminal || bytes.size < 2) return snapshot(Event.NONE, 0.0, currentThreshold())
        var sumSquares = 0.0
        val samples = bytes.size / 2
        var index = 0
        while (index + 1 < bytes.size) {
            // Sign-extends the high byte, ORs in the low byte masked to 0..255, then narrows to
            // Short so samples span -32768..32767.
            val sample = ((bytes[index + 1].toInt() shl 8) or (bytes[index].toInt() and 0xff)).toShort().toInt()
            sumSquares += sample.toDouble() * sample.toDouble()
            index += 2
        }
        val rms = sqrt(sumSquares / max(samples, 1))
        // A 640-byte chunk is 320 samples, which is 20 ms at 16 kHz. Integer division would round
        // a 10-byte chunk to 0 ms, so it counts as 1 ms.
        val frameMs = max(1L, samples * 1_000L / max(sampleRate, 1))
        elapsedMs += frameMs
        // With the defaults this is max(900, 450 × 2.2) = 990, so once speech has started a frame
        // needs only about 643.5 RMS.
        val threshold = currentThreshold()
        // Once speech has started, a lower threshold keeps quieter syllables counted as voiced.
        val voiced = rms >= if (speechDetected) threshold * 0.65 else threshold
        var event = Event.NONE

        if (!speechDetected) {
            if (voiced) {
                speechCandidateMs += frameMs
                if (speechCandidateMs >= speechStartMs) {
                    speechDetected = true
                    trailingSilenceMs = 0L
                    event = Event.SPEECH_STARTED
                }
            } else {
                // Any unvoiced frame restarts the run, so the 240 ms must be consecutive, for
                // example twelve 20 ms frames.
                speechCandidateMs = 0L
                // Blend unvoiced frames into the running noise floor estimate.
                noiseFloorRms = noiseFloorRms * 0.92 + rms * 0.08
            }
            // This check also runs on voiced frames, so a run that is still short of speechStartMs
            // can hit the timeout.
            if (!speechDetected && elapsedMs >= noSpeechTimeoutMs) {
                terminal = true
                event = Event.NO_SPEECH_TIMEOUT
            }
        } else if (voiced) {
            trailingSilenceMs = 0L
        } else {
            trailingSilenceMs += frameMs
            if (trailingSilenceMs >= endSilenceMs) {
                terminal = true
                event = Event.END_OF_SPEECH
            }
        }
        return snapshot(event, rms, threshold)
    }

    @Synchronized
    private fun currentThreshold(): Double = max(minSpeechRms, noiseFloorRms * noiseMultiplier)

    private fun snapshot(event: Event, rms: Double, threshold: Double): Snapshot {
        return Snapshot(event, rms, threshold, elapsedMs, trailingSilenceMs, speechDetected)
    }
}
