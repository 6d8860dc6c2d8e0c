/*
 * Two voice repeat modes with display labels; unknown or null stored names fall back to REPLAY.
 */
package ca.tallanor.alice.aep

enum class VoiceRepeatMode(val label: String) {
    REPLAY("Replay"),
    REGENERATE("Regenerate");

    companion object {
        fun fromStored(value: String?): VoiceRepeatMode =
            entries.firstOrNull { it.name == value } ?: REPLAY
    }
}
