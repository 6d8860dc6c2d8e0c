package ca.tallanor.alice

/**
 * Notify the session that local playback of the given generation has drained.
 */
internal class PlaybackDrainedHandler(
    private val session: AliceSession,
    private val generation: Long,
) {
    /**
     * Unlike the failure path, no generation check happens here; the generation passes through as
     * is.
     */
    fun execute() {
        session.handlePlaybackDrained(generation)
    }
}
