/*
 * Draws the avatar as a still image and, at some times, a muted idle video over it.
 * AliceAvatarSurface asks the resolver in the composition local for a frame and crossfades to
 * AliceStillFrame. AliceStillFrame decodes the image off the main thread through loadAvatarBitmap,
 * which shares AvatarBitmapCache with a synchronous placeholder lookup. While the app is resumed,
 * the activity is IDLE, the expression is "neutral" and there is no cue, AliceIdleVideoOverlay
 * waits out delays and hands each picked video to AliceIdleVideoPlayer. That player reports the
 * end of playback through a callback, which starts the next cycle.
 */
package ca.tallanor.alice.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import ca.tallanor.alice.aep.AliceActivity
import ca.tallanor.alice.visual.IdleVideoPlaybackSettings
import ca.tallanor.alice.visual.VisualImageAsset
import ca.tallanor.alice.visual.VisualResolvedFrame
import ca.tallanor.alice.visual.VisualVideoAsset
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.random.Random

/**
 * Reading this without a provider throws, so a screen using the surface must supply a resolver
 * that maps expression, revision and activity to a frame.
 */
internal val LocalAliceVisualResolver = compositionLocalOf<(String, Long, AliceActivity) -> VisualResolvedFrame> {
    error("Alice visual resolver not provided")
}

/**
 * Falls back to a default settings instance when no provider is present.
 */
internal val LocalAliceIdleVideoSettings =
    compositionLocalOf { IdleVideoPlaybackSettings() }

@Composable
internal fun AliceAvatarSurface(
    expression: String,
    presentationRevision: Long,
    activity: AliceActivity,
    cue: String?,
    modifier: Modifier = Modifier,
) {
    val visualResolver = LocalAliceVisualResolver.current
    val idleVideoSettings = LocalAliceIdleVideoSettings.current
    val resolvedVisual = visualResolver(expression, presentationRevision, activity)
    val lifecycleOwner = LocalLifecycleOwner.current
    val lifecycle = lifecycleOwner.lifecycle
    // Remembered per lifecycle owner and seeded from the current state, so the first composition
    // is correct before any event arrives.
    var appResumed by remember(lifecycleOwner) {
        mutableStateOf(lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
    }
    // Idle videos only play while the app is in the foreground.
    DisposableEffect(lifecycleOwner) {
        // Every event re-reads the current state instead of reading the event, so a pause clears
        // the flag and a resume sets it.
        val observer = LifecycleEventObserver { _, _ ->
            appResumed = lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        }
        lifecycle.addObserver(observer)
        // Removing the observer when the owner changes or the surface leaves stops callbacks into
        // state that is no longer composed.
        onDispose { lifecycle.removeObserver(observer) }
    }
    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopStart,
    ) {
        // Fades for 200 ms whenever the resolved frame is unequal to the previous one, and the
        // still frame stays drawn under any video.
        Crossfade(
            targetState = resolvedVisual,
            modifier = Modifier.fillMaxSize(),
            animationSpec = tween(durationMillis = 200),
            label = "alice-expression",
        ) { frame ->
            AliceStillFrame(
                frame = frame,
                activity = activity,
                cue = cue,
            )
        }
        // All five conditions must hold; a cue of " " counts as blank and still allows video.
        val shouldRenderIdleVideo =
            idleVideoSettings.enabled &&
                appResumed &&
                activity == AliceActivity.IDLE &&
                resolvedVisual.expression.wireValue == "neutral" &&
                cue.isNullOrBlank()
        // The key changes whenever the pack, the lighting or the video list changes, and that
        // resets the overlay's remembered picker and cycle.
        if (shouldRenderIdleVideo && resolvedVisual.idleVideos.isNotEmpty()) {
            // Identifies the current set of idle videos so the overlay resets when it changes.
            val idleVideoKey =
                buildString {
                    append(resolvedVisual.packId)
                    append('|')
                    append(resolvedVisual.lighting.name)
                    append('|')
                    resolvedVisual.idleVideos.forEach { asset -> append(asset.stableKey()); append('|') }
                }
            AliceIdleVideoOverlay(
                videos = resolvedVisual.idleVideos,
                key = idleVideoKey,
                settings = idleVideoSettings,
                modifier = Modifier.fillMaxSize(),
            )
        }
    }
}

@Composable
private fun AliceStillFrame(
    frame: VisualResolvedFrame,
    activity: AliceActivity,
    cue: String?,
) {
    val context = LocalContext.current
    val density = LocalDensity.current
    // For expression "neutral" and activity IDLE, this gives "Alice One — neutral, idle, "
    // followed by the pack name, a space and the lowercase lighting name.
    val accessibilityLabel = buildString {
        append("Alice One — ")
        append(frame.expression.wireValue)
        append(", ")
        append(activity.name.lowercase())
        append(", ")
        append(frame.packName)
        append(" ")
        append(frame.lighting.name.lowercase())
        if (!cue.isNullOrBlank()) {
            append(", cue ")
            append(cue)
        }
    }
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        // Clamping to 1 keeps an unmeasured box from producing a zero size, which the decode scale
        // would divide by.
        val targetWidthPx = with(density) { maxWidth.roundToPx() }.coerceAtLeast(1)
        val targetHeightPx = with(density) { maxHeight.roundToPx() }.coerceAtLeast(1)
        // The file key includes modification time and length, so a replaced file at the same path
        // gets a new key and is decoded again.
        val assetKey =
            when (val asset = frame.asset) {
                is VisualImageAsset.FileAsset ->
                    "file:${asset.file.absolutePath}:${asset.file.lastModified()}:${asset.file.length()}"
                is VisualImageAsset.ApkAsset -> "apk:${asset.path}"
            }
        // This uses the same key format as loadAvatarBitmap, so a bitmap already cached at this
        // size appears at once with no blank gap.
        val placeholderBitmap =
            AvatarBitmapCache.get("$assetKey@$targetWidthPx/$targetHeightPx")?.asImageBitmap()
        // Restarts whenever the asset key or target size changes, replacing the value with the new
        // decode.
        val imageBitmap by produceState<ImageBitmap?>(
            initialValue = placeholderBitmap,
            assetKey,
            targetWidthPx,
            targetHeightPx,
        ) {
            // Decode off the main thread; a failed decode leaves no image.
            value =
                withContext(Dispatchers.IO) {
                    // A decode exception becomes null, and then no Image is drawn.
                    runCatching {
                        loadAvatarBitmap(
                            context = context,
                            asset = frame.asset,
                            assetKey = assetKey,
                            targetWidthPx = targetWidthPx,
                            targetHeightPx = targetHeightPx,
                        ).asImageBitmap()
                    }.getOrNull()
                }
        }
        imageBitmap?.let { bitmap ->
            Image(
                bitmap = bitmap,
                contentDescription = accessibilityLabel,
                modifier = Modifier.fillMaxSize(),
                alignment = Alignment.Center,
                contentScale = ContentScale.Crop,
            )
        }
    }
}

/**
 * Returns the cached bitmap for this asset and size if there is one. Otherwise it decodes the
 * image scaled down to cover the target and stores the result.
 */
private fun loadAvatarBitmap(
    context: Context,
    asset: VisualImageAsset,
    assetKey: String,
    targetWidthPx: Int,
    targetHeightPx: Int,
): Bitmap {
    val cacheKey = "$assetKey@$targetWidthPx/$targetHeightPx"
    AvatarBitmapCache.get(cacheKey)?.let { return it }
    val source =
        when (asset) {
            is VisualImageAsset.FileAsset -> ImageDecoder.createSource(asset.file)
            is VisualImageAsset.ApkAsset -> ImageDecoder.createSource(context.assets, asset.path)
        }
    val bitmap =
        ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
            val sourceWidth = info.size.width.coerceAtLeast(1)
            val sourceHeight = info.size.height.coerceAtLeast(1)
            // Example: a 2000x1000 source and a 500x400 target give scaleX 0.25 and scaleY 0.4, so
            // coverScale is 0.4 and the decode is 800x400, which Crop then trims in width.
            val scaleX = targetWidthPx.toFloat() / sourceWidth.toFloat()
            val scaleY = targetHeightPx.toFloat() / sourceHeight.toFloat()
            // Downscale just enough to still cover the target area; never upscale.
            val coverScale = max(scaleX, scaleY).coerceAtMost(1f)
            // When the target is larger than the source, the scale is clamped to 1 and the decoder
            // keeps the native size.
            if (coverScale < 1f) {
                decoder.setTargetSize(
                    (sourceWidth * coverScale).roundToInt().coerceAtLeast(1),
                    (sourceHeight * coverScale).roundToInt().coerceAtLeast(1),
                )
            }
        }
    AvatarBitmapCache.put(cacheKey, bitmap)
    return bitmap
}

@Composable
private fun AliceIdleVideoOverlay(
    videos: List<VisualVideoAsset>,
    key: String,
    settings: IdleVideoPlaybackSettings,
    modifier: Modifier = Modifier,
) {
    if (videos.isEmpty()) return
    // The picker, the active video and the cycle count all reset together when the key changes.
    val picker = remember(key) { IdleVideoPicker(videos) }
    var activeVideo by remember(key) { mutableStateOf<VisualVideoAsset?>(null) }
    var cycle by remember(key) { mutableIntStateOf(0) }

    // Waits the start delay before the first video and a random gap between later ones.
    LaunchedEffect(
        key,
        cycle,
        settings.startDelaySeconds,
        settings.gapMinSeconds,
        settings.gapMaxSeconds,
    ) {
        // The effect also restarts when settings change while a video is playing, and this guard
        // keeps that restart from scheduling a second video.
        if (activeVideo != null) return@LaunchedEffect
        val delayMs =
            if (cycle == 0) {
                settings.startDelayMillis
            } else {
                randomGapMillis(settings.gapMinMillis, settings.gapMaxMillis)
            }
        if (delayMs > 0) delay(delayMs)
        activeVideo = picker.next()
    }

    // Nothing is composed while waiting, so only the still frame shows.
    val currentVideo = activeVideo ?: return
    // A failed video is marked with the picker. The cycle advances only while usable videos
    // remain; otherwise the effect never restarts and the overlay stays empty.
    val onVideoFinished = { success: Boolean ->
        if (!success) picker.markFailed(currentVideo)
        activeVideo = null
        if (picker.hasUsableVideos()) cycle += 1
    }
    AliceIdleVideoPlayer(
        asset = currentVideo,
        modifier = modifier,
        onFinished = onVideoFinished,
    )
}

@Composable
private fun AliceIdleVideoPlayer(
    asset: VisualVideoAsset,
    modifier: Modifier,
    onFinished: (Boolean) -> Unit,
) {
    val context = LocalContext.current
    val assetKey = asset.stableKey()
    // Both flags are keyed by the asset, so a new video starts hidden and able to report once.
    var firstFrameRendered by remember(assetKey) { mutableStateOf(false) }
    var terminalReported by remember(assetKey) { mutableStateOf(false) }
    // Each asset gets its own muted player. Repeat is off so that playback reaches STATE_ENDED and
    // the overlay can schedule the next video.
    val player =
        remember(assetKey) {
            ExoPlayer.Builder(context).build().apply {
                volume = 0f
                repeatMode = Player.REPEAT_MODE_OFF
            }
        }
    // Keyed on the player, so when the asset changes the old player's listener is removed and the
    // player is released before the new one is used.
    DisposableEffect(player) {
        // Reports the end of playback (or an error) to the caller at most once.
        val listener =
            object : Player.Listener {
                override fun onRenderedFirstFrame() {
                    firstFrameRendered = true
                }

                override fun onPlaybackStateChanged(playbackState: Int) {
                    if (playbackState == Player.STATE_ENDED) {
                        firstFrameRendered = false
                        // The terminalReported flag makes onFinished run once per asset even if an
                        // error follows the end or the reverse.
                        if (!terminalReported) {
                            terminalReported = true
                            onFinished(true)
                        }
                    }
                }

                override fun onPlayerError(error: PlaybackException) {
                    firstFrameRendered = false
                    if (!terminalReported) {
                        terminalReported = true
                        onFinished(false)
                    }
                }
            }
        player.addListener(listener)
        onDispose {
            player.removeListener(listener)
            player.release()
        }
    }
    // Loads the asset's URI and starts playback as soon as the player is ready.
    LaunchedEffect(player, assetKey) {
        firstFrameRendered = false
        player.setMediaItem(MediaItem.fromUri(videoUri(asset)))
        player.prepare()
        player.playWhenReady = true
    }
    AndroidView(
        factory = { viewContext ->
            PlayerView(viewContext).apply {
                useController = false
                resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                // A transparent shutter and the kept last frame mean no black fill covers the
                // still image between states.
                setShutterBackgroundColor(android.graphics.Color.TRANSPARENT)
                setKeepContentOnPlayerReset(true)
                this.player = player
            }
        },
        update = { playerView ->
            if (playerView.player !== player) playerView.player = player
        },
        // Stays invisible until the first frame is drawn so the still frame shows through.
        modifier = modifier.alpha(if (firstFrameRendered) 1f else 0f),
    )
}

private fun videoUri(asset: VisualVideoAsset): Uri =
    when (asset) {
        is VisualVideoAsset.FileAsset -> Uri.fromFile(asset.file)
        is VisualVideoAsset.ApkAsset -> Uri.parse("asset:///${asset.path}")
    }

/**
 * Returns a value from the clamped bounds with both ends included, since nextLong excludes its
 * upper bound. For example, min -5 and max 3 give a value from 0 to 3, and min 10 with max 5
 * always gives 10.
 */
private fun randomGapMillis(minMillis: Long, maxMillis: Long): Long {
    val safeMin = minMillis.coerceAtLeast(0L)
    val safeMax = maxMillis.coerceAtLeast(safeMin)
    return if (safeMin == safeMax) safeMin else Random.nextLong(safeMin, safeMax + 1L)
}
