package ca.tallanor.alice.aep

/**
 * Stream-id rule for audio frames.
 *
 * Frames match only while a stream is active. A frame without a stream id
 * passes; a frame with a foreign id is a stale response and is rejected.
 */
object AudioStreamPolicy {
    /**
     * With no active stream every frame is rejected, even one carrying no id.
     */
    fun matches(
        activeStream: String?,
        eventStream: String?,
    ): Boolean = activeStream != null && (eventStream == null || eventStream == activeStream)
}
