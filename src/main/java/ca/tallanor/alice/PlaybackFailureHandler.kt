package ca.tallanor.alice

/**
 * On a playback failure of the current generation, cancel output
 * and report a non-fatal error.
 */
internal class PlaybackFailureHandler(
    private val session: AliceSession,
    private val generation: Long,
    private val message: String,
) {
    fun execute() {
        // A failure from an older generation is ignored, so it cannot cancel newer output.
        if (session.playbackGeneration != generation) return
        session.cancelOutput()
        session.failNonFatal("audio_playback", message)
    }
}
