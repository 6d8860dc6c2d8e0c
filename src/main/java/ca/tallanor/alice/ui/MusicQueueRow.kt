package ca.tallanor.alice.ui

/** One queue row for the music controls. */
internal data class MusicQueueRow(
    val mediaId: String,
    val title: String,
    val artist: String,
    val album: String,
)
