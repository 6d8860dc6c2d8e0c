/*
 * Scales volume to 8% while recording, so 0.5 gives 0.04. The input is clamped to 0..1 first.
 */
package ca.tallanor.alice.media

object PhoneMusicDuckingPolicy {
    const val RECORDING_VOLUME_FACTOR = 0.08f

    fun duckedVolume(normalVolume: Float): Float =
        (normalVolume.coerceIn(0f, 1f) * RECORDING_VOLUME_FACTOR).coerceIn(0f, 1f)
}
