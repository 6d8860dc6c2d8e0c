/*
 * Connects a Compose screen to the Media3 session of PhoneMusicPlaybackService through an
 * asynchronously built MediaController. On every player event it copies the player state into an
 * immutable MusicPlayerUiState snapshot, and picks one of four views from it: error with retry,
 * connecting, empty queue, or the full player. Buttons call the controller directly, so the screen
 * changes only after the player reports events and a new snapshot is taken. Playback position
 * lives apart from the snapshot: it is polled every 500 ms while playing and set at once after a
 * seek. Retry bumps a counter that restarts the connection effect, which releases the old
 * controller first.
 */
package ca.tallanor.alice.ui

import android.content.ComponentName
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import ca.tallanor.alice.media.PhoneMusicPlaybackService
import kotlinx.coroutines.delay
import kotlin.math.roundToLong

@Composable
fun MusicScreen() {
    val context = LocalContext.current
    // Stays null until the connection completes, and is set back to null on disconnect, retry and
    // disposal. Child composables use safe calls on it, so taps made while it is null do nothing.
    var controller by remember { mutableStateOf<MediaController?>(null) }
    var uiState by remember { mutableStateOf(MusicPlayerUiState()) }
    // Kept out of uiState so the 500 ms polling and seek updates change one Long instead of
    // rebuilding the whole snapshot. Every player event also refreshes it from the player.
    var localPositionMs by remember { mutableLongStateOf(0L) }
    // Used only as a key of the DisposableEffect below. Incrementing it disposes the current
    // controller and starts a new connection.
    var connectionAttempt by remember { mutableIntStateOf(0) }

    // When context or connectionAttempt changes, this effect's onDispose runs before the next
    // connection is built, so two controllers from this screen are never live together.
    DisposableEffect(context, connectionAttempt) {
        // Set to false in onDispose. The async callbacks check it so that a future or disconnect
        // finishing after disposal writes no state.
        var active = true
        // Holds the controller only once the future has resolved. The disconnect check and
        // onDispose use it to tell this effect's controller apart and to detach the listener.
        var connectedController: MediaController? = null
        var playerListener: Player.Listener? = null
        // Built from the application context, so the token and controller are not tied to the
        // composing activity.
        val sessionToken = SessionToken(
            context.applicationContext,
            ComponentName(context.applicationContext, PhoneMusicPlaybackService::class.java),
        )
        val controllerFuture =
            MediaController.Builder(context.applicationContext, sessionToken)
                .setListener(
                    // Drop the controller if the session goes away while this effect is still active.
                    object : MediaController.Listener {
                        override fun onDisconnected(disconnectedController: MediaController) {
                            // Identity comparison ignores disconnects reported for any other
                            // controller. Before the future resolves connectedController is null,
                            // so a disconnect at that point is ignored here.
                            if (!active || disconnectedController !== connectedController) return
                            controller = null
                            // Setting an error switches the screen to the Retry view, because the
                            // error branch is checked first when rendering.
                            uiState = MusicPlayerUiState(
                                connected = false,
                                error = "The music player disconnected",
                            )
                        }
                    },
                )
                .buildAsync()

        // The main executor makes all state writes below happen on the main thread, like the rest
        // of the composition.
        controllerFuture.addListener(
            {
                // The effect was disposed before the future completed. onDispose has already
                // released the future, so there is nothing to attach.
                if (!active) return@addListener
                try {
                    // Does not block, because the listener runs only after completion. It throws
                    // if the connection failed, and the catch below handles that.
                    val readyController = controllerFuture.get()
                    connectedController = readyController
                    val listener = object : Player.Listener {
                        // onEvents fires once per batch of changes. A full snapshot is taken each
                        // time, so no single event type has to be tracked.
                        override fun onEvents(player: Player, events: Player.Events) {
                            uiState = player.snapshotForMusicUi()
                            localPositionMs = player.safeCurrentPosition()
                        }
                    }
                    // Kept so onDispose can detach exactly this listener from the controller.
                    playerListener = listener
                    readyController.addListener(listener)
                    // The controller and its first snapshot are published in the same main-thread
                    // callback, so the next composition sees both together.
                    controller = readyController
                    uiState = readyController.snapshotForMusicUi()
                    localPositionMs = readyController.safeCurrentPosition()
                } catch (exc: Exception) {
                    // A failed future wraps the real error, so the cause's message is preferred
                    // over the wrapper's, with a fixed text as the last fallback.
                    uiState = MusicPlayerUiState(
                        connected = false,
                        error = exc.cause?.message
                            ?: exc.message
                            ?: "Could not connect to the music player",
                    )
                }
            },
            context.mainExecutor,
        )

        // Order matters: mark inactive so late callbacks bail out, detach the listener, clear the
        // controller, then release the future. Releasing either cancels a pending connection or
        // releases a connected controller.
        onDispose {
            active = false
            // If the connection never completed, both values are null and this does nothing.
            playerListener?.let { listener -> connectedController?.removeListener(listener) }
            controller = null
            MediaController.releaseFuture(controllerFuture)
        }
    }

    // The coroutine restarts whenever the controller or the playing flag changes. Each run reads
    // the position once, so pausing also leaves the exact paused position on screen.
    LaunchedEffect(controller, uiState.isPlaying) {
        val activeController = controller ?: return@LaunchedEffect
        localPositionMs = activeController.safeCurrentPosition()
        // uiState is a delegated property, so every check reads the current snapshot. When
        // playback stops, the key change cancels this loop anyway.
        while (uiState.isPlaying) {
            // Gives half-second steps to the slider and elapsed time while playing.
            delay(500)
            localPositionMs = activeController.safeCurrentPosition()
        }
    }

    when {
        // Errors take precedence, so a disconnect after a successful connection shows Retry rather
        // than stale player content.
        uiState.error != null -> {
            MusicEmptyState(
                symbol = "!",
                title = "Music player unavailable",
                detail = uiState.error ?: "Could not connect to the player",
                actionLabel = "Retry",
                onAction = {
                    controller = null
                    uiState = MusicPlayerUiState()
                    connectionAttempt += 1
                },
            )
        }

        // connected only becomes true through snapshotForMusicUi, so this spinner covers the gap
        // until the first snapshot.
        !uiState.connected -> {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(28.dp),
                        strokeWidth = 2.dp,
                    )
                    Spacer(modifier = Modifier.height(12.dp))
                    Text(
                        text = "Connecting to music player…",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }

        // The queue is also empty when the player does not offer COMMAND_GET_TIMELINE, because the
        // snapshot then returns no items.
        uiState.queue.isEmpty() -> {
            MusicEmptyState(
                symbol = "♫",
                title = "No music queued",
                detail = "Ask Alice to play something on this phone.",
            )
        }

        else -> {
            // onPositionChanged lets a seek move the displayed position at once, so the thumb does
            // not jump back until the next poll or event.
            MusicPlayerContent(
                ui = uiState,
                positionMs = localPositionMs,
                controller = controller,
                onPositionChanged = { localPositionMs = it },
            )
        }
    }
}

/**
 * Shows track details, seek bar, transport controls and the scrollable queue. The queue scrolls to
 * the current track once per distinct queue, not on every track change.
 */
@Composable
private fun MusicPlayerContent(
    ui: MusicPlayerUiState,
    positionMs: Long,
    controller: MediaController?,
    onPositionChanged: (Long) -> Unit,
) {
    val queueState = rememberLazyListState()
    // remember compares ui.queue by equality, so a rebuilt but identical queue keeps the same
    // signature and triggers no new auto-scroll.
    val queueSignature = remember(ui.queue) {
        ui.queue.hashCode()
    }
    // Records which queue has already been scrolled to its current track. Track changes within
    // that queue leave the user's scroll position alone.
    val scrolledSignature = remember { mutableStateOf<Int?>(null) }

    LaunchedEffect(queueSignature, ui.currentIndex) {
        if (scrolledSignature.value == queueSignature) return@LaunchedEffect
        // With currentIndex -1 nothing is scrolled and the signature stays unrecorded, so a later
        // valid index still scrolls once.
        if (ui.currentIndex in ui.queue.indices) {
            queueState.scrollToItem(ui.currentIndex)
            scrolledSignature.value = queueSignature
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp),
    ) {
        Spacer(modifier = Modifier.height(18.dp))
        Text(
            text = "NOW PLAYING",
            modifier = Modifier.fillMaxWidth(),
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
        )
        Spacer(modifier = Modifier.height(10.dp))
        // The queue row falls back to "Track <id>", but the header uses its own wording when the
        // current item has no title.
        Text(
            text = ui.title.ifBlank { "Unknown track" },
            modifier = Modifier.fillMaxWidth(),
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.SemiBold,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            textAlign = TextAlign.Center,
        )
        if (ui.artist.isNotBlank()) {
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                text = ui.artist,
                modifier = Modifier.fillMaxWidth(),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.titleMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                textAlign = TextAlign.Center,
            )
        }
        if (ui.album.isNotBlank()) {
            Spacer(modifier = Modifier.height(2.dp))
            Text(
                text = ui.album,
                modifier = Modifier.fillMaxWidth(),
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.78f),
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                textAlign = TextAlign.Center,
            )
        }

        Spacer(modifier = Modifier.height(14.dp))

        // Changing the key discards MusicSeekBar's remembered scrub state. A drag in progress
        // therefore does not carry over to a different track or queue.
        key(queueSignature, ui.currentIndex, ui.queue.getOrNull(ui.currentIndex)?.mediaId) {
            MusicSeekBar(
                positionMs = positionMs,
                durationMs = ui.durationMs,
                enabled = ui.canSeekCurrent,
                onSeek = { target ->
                    controller?.seekTo(target)
                    onPositionChanged(target)
                },
            )
        }

        Spacer(modifier = Modifier.height(4.dp))
        // Controls read command flags from the snapshot and call the controller directly. Their
        // visible effect arrives only through the next snapshot.
        MusicTransportControls(ui = ui, controller = controller)
        Spacer(modifier = Modifier.height(12.dp))
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 12.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "Playlist",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = "${ui.queue.size} tracks",
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

        LazyColumn(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            state = queueState,
        ) {
            // Keys must be unique, and the same mediaId can appear twice, so the index is
            // appended. For example, two copies of "a" become "a:0" and "a:3".
            itemsIndexed(
                items = ui.queue,
                key = { index, item -> "${item.mediaId}:$index" },
            ) { index, item ->
                val isCurrentTrack = index == ui.currentIndex
                MusicQueueItemRow(
                    item = item,
                    index = index,
                    current = isCurrentTrack,
                    enabled = ui.canSeekToMediaItem,
                    onClick = {
                        if (ui.canSeekToMediaItem && index in ui.queue.indices) {
                            // Jumps to the start of the tapped item, then play() starts it even if
                            // playback was paused.
                            controller?.seekToDefaultPosition(index)
                            controller?.play()
                        }
                    },
                )
                // Dividers go only between rows, not after the last one.
                if (index < ui.queue.lastIndex) {
                    HorizontalDivider(
                        modifier = Modifier.padding(start = 48.dp, end = 4.dp),
                        color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.9f),
                    )
                }
            }
            item { Spacer(modifier = Modifier.height(8.dp)) }
        }
    }
}

/**
 * The slider works on a 0..1 fraction rather than milliseconds. While dragging it shows the drag
 * fraction and seeks only when the drag ends.
 */
@Composable
private fun MusicSeekBar(
    positionMs: Long,
    durationMs: Long,
    enabled: Boolean,
    onSeek: (Long) -> Unit,
) {
    // Negative durations count as unknown. A duration of 0 disables the slider and shows "--:--".
    val safeDuration = durationMs.coerceAtLeast(0L)
    var scrubbing by remember { mutableStateOf(false) }
    var scrubFraction by remember { mutableStateOf(0f) }
    // Example: 90_000 ms of 180_000 ms gives 0.5. A position past the end is clamped to 1.
    val positionFraction = if (safeDuration > 0L) {
        (positionMs.toDouble() / safeDuration).coerceIn(0.0, 1.0).toFloat()
    } else {
        0f
    }
    val shownFraction = if (scrubbing) scrubFraction else positionFraction
    // Example: fraction 0.25 of 200_000 ms gives 50_000 ms, shown as "0:50".
    val shownPositionMs = if (safeDuration > 0L) {
        (shownFraction.toDouble() * safeDuration)
            .roundToLong()
            .coerceIn(0L, safeDuration)
    } else {
        0L
    }

    Slider(
        value = shownFraction,
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled && safeDuration > 0L,
        valueRange = 0f..1f,
        onValueChangeFinished = {
            if (safeDuration > 0L) {
                // The seek target is the millisecond value derived from the scrub fraction, the
                // same value shown in the elapsed-time label.
                onSeek(shownPositionMs)
            }
            scrubbing = false
        },
        onValueChange = { fraction ->
            scrubbing = true
            scrubFraction = fraction.coerceIn(0f, 1f)
        },
    )
    Row(
        modifier = Modifier.fillMaxWidth(),
    ) {
        Text(
            text = formatPlaybackTime(shownPositionMs),
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(modifier = Modifier.weight(1f))
        Text(
            text = if (safeDuration > 0L) {
                // Example: 185_000 ms shows as "3:05".
                formatPlaybackTime(safeDuration)
            } else {
                "--:--"
            },
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * Shows shuffle, previous, play/pause, next and repeat controls. Each is enabled only when the
 * snapshot reports the matching player command as available.
 */
@Composable
private fun MusicTransportControls(
    ui: MusicPlayerUiState,
    controller: MediaController?,
) {
    // Example: with playWhenReady true but STATE_ENDED, this is false, so the button shows play
    // and a tap restarts the track.
    val shouldPause = shouldShowPause(ui.playWhenReady, ui.playbackState)
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceEvenly,
    ) {
        // Toggles from the snapshot's value, not from the live player value.
        MusicSmallControl(
            symbol = "⇄",
            description = if (ui.shuffleEnabled) "Disable shuffle" else "Enable shuffle",
            selected = ui.shuffleEnabled,
            enabled = ui.canShuffle,
            onClick = { controller?.shuffleModeEnabled = !ui.shuffleEnabled },
        )
        MusicSmallControl(
            symbol = "⏮",
            description = "Previous track",
            enabled = ui.canPrevious,
            onClick = { controller?.seekToPreviousMediaItem() },
        )
        // The content description follows the shown glyph, because "Ⅱ" and "▶" alone are not
        // spoken meaningfully.
        Button(
            modifier = Modifier
                .size(58.dp)
                .semantics { contentDescription = if (shouldPause) "Pause" else "Play" },
            enabled = ui.canPlayPause,
            shape = CircleShape,
            colors = ButtonDefaults.buttonColors(
                containerColor = MaterialTheme.colorScheme.primary,
                contentColor = MaterialTheme.colorScheme.onPrimary,
            ),
            contentPadding = PaddingValues(0.dp),
            onClick = {
                controller ?: return@Button
                if (shouldPause) {
                    // Smart cast works here because the parameter is a val and was null-checked on
                    // the line above.
                    controller.pause()
                } else {
                    // Preparation and restart apply only when a current item exists. Otherwise
                    // only play() is sent.
                    if (ui.currentIndex in ui.queue.indices) {
                        when (ui.playbackState) {
                            Player.STATE_IDLE -> {
                                // An idle player must be prepared before play() can produce sound.
                                if (ui.canPrepare) controller.prepare()
                            }
                            Player.STATE_ENDED -> {
                                if (ui.canSeekToMediaItem) {
                                    // Jumps back to the start of the ended item, so play replays
                                    // it rather than staying at the end.
                                    controller.seekToDefaultPosition(ui.currentIndex)
                                }
                                if (ui.canPrepare) controller.prepare()
                            }
                        }
                    }
                    // Called in every non-pause case, which sets playWhenReady on the player.
                    controller.play()
                }
            },
        ) {
            Text(
                text = if (shouldPause) "Ⅱ" else "▶",
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        MusicSmallControl(
            symbol = "⏭",
            description = "Next track",
            enabled = ui.canNext,
            onClick = { controller?.seekToNextMediaItem() },
        )
        // Taps cycle the mode through nextRepeatMode. The description names the mode the next tap
        // switches to, and "¹" marks repeat-one.
        MusicSmallControl(
            symbol = if (ui.repeatMode == Player.REPEAT_MODE_ONE) "↻¹" else "↻",
            description = when (ui.repeatMode) {
                Player.REPEAT_MODE_OFF -> "Enable repeat all"
                Player.REPEAT_MODE_ALL -> "Enable repeat one"
                else -> "Disable repeat"
            },
            selected = ui.repeatMode != Player.REPEAT_MODE_OFF,
            enabled = ui.canRepeat,
            onClick = { controller?.repeatMode = nextRepeatMode(ui.repeatMode) },
        )
    }
}

/**
 * A text button that shows a symbol and exposes the description as its accessibility label. It is
 * dimmed to 30% when disabled and drawn bold in the primary color when selected.
 */
@Composable
private fun MusicSmallControl(
    symbol: String,
    description: String,
    selected: Boolean = false,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    TextButton(
        modifier = Modifier.semantics { contentDescription = description },
        enabled = enabled,
        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 8.dp),
        onClick = onClick,
    ) {
        Text(
            text = symbol,
            fontSize = 23.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
            color = if (enabled) {
                if (selected) {
                    MaterialTheme.colorScheme.primary
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant
                }
            } else {
                MaterialTheme.colorScheme.onSurface.copy(alpha = 0.30f)
            },
        )
    }
}

/**
 * One queue row: the current row gets a tinted rounded background and a ▶ marker in place of its
 * 1-based number.
 */
@Composable
internal fun MusicQueueItemRow(
    item: MusicQueueRow,
    index: Int,
    current: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // The outer padding sits outside the background, which leaves 2 dp gaps between highlighted
    // rows. The inner padding comes after clickable, so the whole padded area responds to taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp)
            .background(
                if (current) {
                    MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.72f)
                } else {
                    Color.Transparent
                },
                RoundedCornerShape(12.dp),
            )
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(modifier = Modifier.size(30.dp), contentAlignment = Alignment.Center) {
            Text(
                text = if (current) "▶" else "${index + 1}",
                color = if (current) {
                    MaterialTheme.colorScheme.primary
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant
                },
                style = MaterialTheme.typography.labelMedium,
                fontWeight = if (current) FontWeight.Bold else FontWeight.Normal,
            )
        }
        Column(modifier = Modifier.weight(1f).padding(start = 6.dp)) {
            Text(
                item.title,
                color = if (current) {
                    MaterialTheme.colorScheme.onPrimaryContainer
                } else {
                    MaterialTheme.colorScheme.onSurface
                },
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodyLarge,
                fontWeight = if (current) FontWeight.SemiBold else FontWeight.Medium,
            )
            // Example: artist "A" with a blank album gives "A". If both are blank, the string is
            // empty and no subtitle line is drawn.
            val subtitle = listOf(item.artist, item.album)
                .filter { it.isNotBlank() }
                .joinToString(" · ")
            if (subtitle.isNotBlank()) {
                Text(
                    subtitle,
                    color = if (current) {
                        MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.76f)
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    },
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/**
 * Centered message with a large symbol. The button appears only when both a label and an action
 * are given.
 */
@Composable
private fun MusicEmptyState(
    symbol: String,
    title: String,
    detail: String,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
) {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(
            modifier = Modifier.padding(horizontal = 36.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = symbol,
                color = MaterialTheme.colorScheme.primary,
                fontSize = 44.sp,
            )
            Spacer(modifier = Modifier.height(12.dp))
            Text(
                text = title,
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(modifier = Modifier.height(6.dp))
            Text(
                text = detail,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
            if (actionLabel != null && onAction != null) {
                Spacer(modifier = Modifier.height(14.dp))
                Button(onClick = onAction) {
                    Text(actionLabel)
                }
            }
        }
    }
}

/**
 * Builds one immutable UI snapshot from the player. Queue, index and duration are read only when
 * the player offers the matching get commands, otherwise an empty queue, -1 and 0 are used.
 */
internal fun Player.snapshotForMusicUi(): MusicPlayerUiState {
    val canReadTimeline = isCommandAvailable(Player.COMMAND_GET_TIMELINE)
    val canReadCurrent = isCommandAvailable(Player.COMMAND_GET_CURRENT_MEDIA_ITEM)
    val queue = if (canReadTimeline) {
        // Converts every item on each call, so the work grows with the queue length on every
        // player event.
        List(mediaItemCount) { index -> getMediaItemAt(index).toMusicQueueRow() }
    } else {
        emptyList()
    }
    // -1 marks "no current item". Callers guard with `in queue.indices` before using it.
    val index = if (canReadTimeline && currentMediaItemIndex in queue.indices) {
        currentMediaItemIndex
    } else {
        -1
    }
    val item = if (index >= 0) getMediaItemAt(index) else null
    val metadata = item?.mediaMetadata
    // TIME_UNSET is mapped to 0 below, which the seek bar treats as an unknown duration.
    val playerDuration = if (canReadCurrent) duration else C.TIME_UNSET
    // Next and previous also need the timeline command, so they stay disabled whenever the queue
    // cannot be read.
    val nextAvailable = canReadTimeline && isCommandAvailable(Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM) &&
        hasNextMediaItem()
    val previousAvailable = canReadTimeline && isCommandAvailable(Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM) &&
        hasPreviousMediaItem()

    return MusicPlayerUiState(
        connected = true,
        queue = queue,
        currentIndex = index,
        title = metadata?.title?.toString().orEmpty(),
        artist = metadata?.artist?.toString().orEmpty(),
        album = metadata?.albumTitle?.toString().orEmpty(),
        durationMs = playerDuration.takeIf { it != C.TIME_UNSET && it >= 0 } ?: 0L,
        isPlaying = isPlaying,
        playWhenReady = playWhenReady,
        playbackState = playbackState,
        shuffleEnabled = shuffleModeEnabled,
        repeatMode = repeatMode,
        canPlayPause = isCommandAvailable(Player.COMMAND_PLAY_PAUSE),
        canPrepare = isCommandAvailable(Player.COMMAND_PREPARE),
        canSeekCurrent = canReadCurrent &&
            isCommandAvailable(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM),
        canSeekToMediaItem = isCommandAvailable(Player.COMMAND_SEEK_TO_MEDIA_ITEM),
        canPrevious = previousAvailable,
        canNext = nextAvailable,
        canShuffle = isCommandAvailable(Player.COMMAND_SET_SHUFFLE_MODE),
        canRepeat = isCommandAvailable(Player.COMMAND_SET_REPEAT_MODE),
    )
}

/**
 * Converts a media item to a queue row. A missing or blank title becomes "Track " plus the
 * mediaId, so rows always have a label.
 */
private fun MediaItem.toMusicQueueRow(): MusicQueueRow {
    return MusicQueueRow(
        mediaId = mediaId,
        title = mediaMetadata.title?.toString()?.takeIf { it.isNotBlank() } ?: "Track ${mediaId}",
        artist = mediaMetadata.artist?.toString().orEmpty(),
        album = mediaMetadata.albumTitle?.toString().orEmpty(),
    )
}

/**
 * Returns 0 when the current-item command is unavailable, and clamps negative positions to 0.
 */
internal fun Player.safeCurrentPosition(): Long {
    return if (isCommandAvailable(Player.COMMAND_GET_CURRENT_MEDIA_ITEM)) {
        currentPosition.coerceAtLeast(0L)
    } else {
        0L
    }
}

/**
 * True only while the player intends to play and is buffering or ready. Idle and ended states
 * therefore show play, so a tap can prepare or restart the track.
 */
fun shouldShowPause(
    playWhenReady: Boolean,
    playbackState: Int,
): Boolean = playWhenReady && (
    playbackState == Player.STATE_BUFFERING || playbackState == Player.STATE_READY
)

/**
 * Cycles OFF → ALL → ONE → OFF. Any unrecognized value resets to OFF.
 */
fun nextRepeatMode(current: Int): Int = when (current) {
    Player.REPEAT_MODE_OFF -> Player.REPEAT_MODE_ALL
    Player.REPEAT_MODE_ALL -> Player.REPEAT_MODE_ONE
    else -> Player.REPEAT_MODE_OFF
}

/**
 * Drops milliseconds and adds an hours field only when needed. Examples: 3_725_000 ms gives
 * "1:02:05", 59_999 ms gives "0:59", and negative values give "0:00".
 */
fun formatPlaybackTime(milliseconds: Long): String {
    val totalSeconds = (milliseconds.coerceAtLeast(0) / 1000L)
    val hours = totalSeconds / 3600L
    val minutes = (totalSeconds % 3600L) / 60L
    val seconds = totalSeconds % 60L
    return if (hours > 0) {
        String.format("%d:%02d:%02d", hours, minutes, seconds)
    } else {
        String.format("%d:%02d", minutes, seconds)
    }
}
