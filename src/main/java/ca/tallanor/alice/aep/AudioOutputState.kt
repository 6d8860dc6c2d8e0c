/*
 * Three speaker-output states; InteractionPolicy treats any state other than STOPPED as speech.
 */
package ca.tallanor.alice.aep

// Speaker output.
enum class AudioOutputState {
    STOPPED,
    BUFFERING,
    PLAYING,
}
