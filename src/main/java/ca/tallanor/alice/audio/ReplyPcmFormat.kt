/*
 * Describes the reply PCM layout, where only 16-bit mono audio at 8–96 kHz counts as supported.
 */
package ca.tallanor.alice.audio

data class ReplyPcmFormat(val sampleRate: Int, val channels: Int, val sampleWidth: Int) {
    val frameBytes: Int get() = channels * sampleWidth
    val supported: Boolean get() = sampleRate in 8_000..96_000 && channels == 1 && sampleWidth == 2
}
