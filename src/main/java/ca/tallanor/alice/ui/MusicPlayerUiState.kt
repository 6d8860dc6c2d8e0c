package ca.tallanor.alice.ui

import androidx.media3.common.Player

/** The music row's view of the player, including which command-gated controls are currently enabled. */
internal data class MusicPlayerUiState(
    val connected: Boolean = false,
    val error: String? = null,
    val queue: List<MusicQueueRow> = emptyList(),
    val currentIndex: Int = -1,
    val title: String = "",
    val artist: String = "",
    val album: String = "",
    val durationMs: Long = 0L,
    val isPlaying: Boolean = false,
    val playWhenReady: Boolean = false,
    val playbackState: Int = Player.STATE_IDLE,
    val shuffleEnabled: Boolean = false,
    val repeatMode: Int = Player.REPEAT_MODE_OFF,
    val canPlayPause: Boolean = false,
    val canPrepare: Boolean = false,
    val canSeekCurrent: Boolean = false,
    val canSeekToMediaItem: Boolean = false,
    val canPrevious: Boolean = false,
    val canNext: Boolean = false,
    val canShuffle: Boolean = false,
    val canRepeat: Boolean = false,
)
