/*
 * Draws a full-width bar that fills from left to right while it is pressed and held, and calls
 * onStop once the hold completes; when checkStatus is set, releasing the press calls onCheckStatus
 * instead. A pointer gesture loop starts a per-frame coroutine that feeds uptime readings to a
 * HoldToStopGate and copies the gate's fraction into an Animatable. Both that coroutine and the
 * release path end in a shared commit step, and the committed flag lets only the first of them
 * through. Keyboard and accessibility activation skip the hold and open a confirmation dialog that
 * uses the same guard. The gate, the animation job and the flags are remembered across
 * recompositions and cleared when targetKey or enabled changes.
 */
package ca.tallanor.alice.ui

import android.os.SystemClock
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ca.tallanor.alice.aep.HoldToStopGate
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Only the two bottom corners are rounded, by 30 dp, so the top edge stays square.
 */
val AvatarStopBarShape = RoundedCornerShape(
    topStart = 0.dp,
    topEnd = 0.dp,
    bottomEnd = 30.dp,
    bottomStart = 30.dp,
)

/**
 * Default shape for HoldToStopBar, rounding all four corners by 10 dp.
 */
val StandaloneStopBarShape = RoundedCornerShape(10.dp)

@Composable
fun HoldToStopBar(
    enabled: Boolean,
    stopping: Boolean,
    status: String?,
    checkStatus: Boolean,
    targetKey: String?,
    onStop: () -> Unit,
    onCheckStatus: () -> Unit,
    modifier: Modifier = Modifier,
    shape: Shape = StandaloneStopBarShape,
    uptimeMillis: () -> Long = { SystemClock.uptimeMillis() },
) {
    // Gesture coroutines and semantics lambdas read these wrappers, so they always call the latest
    // callbacks without restarting pointerInput.
    val onStopState by rememberUpdatedState(onStop)
    val onCheckStatusState by rememberUpdatedState(onCheckStatus)
    val scope = rememberCoroutineScope()
    val haptics = LocalHapticFeedback.current
    // Fill fraction from 0 to 1, changed only by snapTo or animateTo inside coroutines launched
    // from scope.
    val progress = remember { Animatable(0f) }
    val gate = remember { HoldToStopGate() }
    // Holds the one running fill or reset animation, so a new press, the end of a gesture or
    // disposal can cancel it before another starts.
    val animationJob = remember { mutableStateOf<Job?>(null) }
    val confirm = remember { mutableStateOf(false) }
    // Lets onStop fire at most once per press or dialog confirmation; each new down and each
    // targetKey or enabled change clears it.
    val committed = remember { mutableStateOf(false) }
    // While stopping is true the bar draws full whatever progress holds.
    val displayProgress = if (stopping) 1f else progress.value
    val actionDescription = if (checkStatus) "Check Alice's stop/reset status" else "Stop Alice"

    // When targetKey or enabled changes, the old onDispose cancels the gate and animation before
    // the new body clears both flags, so a pending stop or open dialog does not carry over to the
    // next target.
    DisposableEffect(targetKey, enabled) {
        committed.value = false
        confirm.value = false
        onDispose {
            gate.cancel()
            animationJob.value?.cancel()
        }
    }

    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(56.dp)
            .clip(shape)
            .background(MaterialTheme.colorScheme.surface)
            .border(1.dp, StopHoldRed.copy(alpha = 0.5f), shape)
            .testTag("hold-to-stop")
            .semantics(mergeDescendants = true) {
                role = Role.Button
                contentDescription =
                    if (checkStatus) actionDescription
                    else "Hold for one second to stop Alice"
                // A non-null status replaces the computed Holding or Ready text.
                stateDescription = status ?: when {
                    displayProgress > 0f -> "Holding to stop"
                    else -> "Ready"
                }
                progressBarRangeInfo = ProgressBarRangeInfo(
                    current = displayProgress,
                    range = 0f..1f,
                    steps = 0,
                )
                // With neither enabled nor checkStatus, the node is marked disabled and exposes no
                // click or custom action.
                if (enabled || checkStatus) {
                    onClick(label = actionDescription) {
                        // This path never calls onStop directly; in stop mode it only raises the
                        // confirmation dialog.
                        if (checkStatus) onCheckStatusState() else confirm.value = true
                        true
                    }
                    customActions = listOf(
                        CustomAccessibilityAction(actionDescription) {
                            if (checkStatus) onCheckStatusState() else confirm.value = true
                            true
                        }
                    )
                } else {
                    disabled()
                }
            }
            .onKeyEvent { event ->
                if (
                    (enabled || checkStatus) &&
                    event.type == KeyEventType.KeyUp &&
                    event.key in setOf(
                        Key.Enter,
                        Key.NumPadEnter,
                        Key.Spacebar,
                        Key.DirectionCenter,
                    )
                ) {
                    // Only KeyUp is matched, so a held or auto-repeating key opens the dialog
                    // once.
                    if (checkStatus) onCheckStatusState() else confirm.value = true
                    true
                } else {
                    false
                }
            }
            .focusable(enabled = enabled || checkStatus)
            .pointerInput(enabled, checkStatus, targetKey) {
                // Both the per-frame loop and the release branch call this, and whichever arrives
                // second finds committed already true and does nothing.
                fun commit() {
                    if (enabled && !committed.value) {
                        committed.value = true
                        haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                        onStopState()
                    }
                }

                awaitEachGesture {
                    val down = awaitFirstDown(requireUnconsumed = true)
                    // On a disabled bar the down stays unconsumed and the gesture ends at once.
                    if (!enabled && !checkStatus) return@awaitEachGesture
                    down.consume()
                    val pointerId = down.id
                    // A new press clears committed, stops any leftover reset animation and starts
                    // the gate at the current uptime.
                    committed.value = false
                    animationJob.value?.cancel()
                    gate.begin(uptimeMillis())
                    // Stays true only while the gesture ends with a release inside the bar.
                    var isActive = true

                    // The fill and its commit run whenever enabled is true, even in check-status
                    // mode; with enabled false the loop below only waits for a release.
                    if (enabled) {
                        animationJob.value = scope.launch {
                            progress.snapTo(0f)
                            // Waiting one frame first lines the first sample up with a drawn
                            // frame.
                            withFrameNanos { }
                            while (true) {
                                val frameTime = uptimeMillis()
                                // Each frame reads the clock once and uses that one value for both
                                // the fill fraction and the finish check, so what is drawn matches
                                // the decision.
                                progress.snapTo(gate.fraction(frameTime))
                                if (gate.advance(frameTime)) break
                                withFrameNanos { }
                            }
                            commit()
                        }
                    }

                    try {
                        while (true) {
                            val event = awaitPointerEvent()
                            // The gesture is abandoned if the pointer disappears, is consumed by
                            // another handler, is joined by a second pressed pointer, or leaves
                            // the bar; for a 360×56 px bar, a finger at y = 60 px cancels.
                            val change = event.changes.firstOrNull { it.id == pointerId }
                            if (change == null || change.isConsumed) {
                                isActive = false
                                break
                            }
                            if (event.changes.count { it.pressed } > 1) {
                                isActive = false
                                break
                            }
                            val location = change.position
                            if (
                                location.x !in 0f..size.width.toFloat() ||
                                location.y !in 0f..size.height.toFloat()
                            ) {
                                isActive = false
                                break
                            }
                            // Consuming each change keeps parent handlers from acting on the same
                            // press.
                            change.consume()
                            if (!change.pressed) {
                                // In check-status mode any release inside the bar calls
                                // onCheckStatus, however short the press; otherwise a last advance
                                // lets a release that lands after the hold ends, but before the
                                // next frame, still commit.
                                if (checkStatus) {
                                    onCheckStatusState()
                                } else if (gate.advance(uptimeMillis())) {
                                    commit()
                                }
                                break
                            }
                        }
                    } finally {
                        // The finally block runs on every exit, including cancellation when the
                        // pointerInput keys change. Unless a stop committed and the press ended
                        // inside the bar, the fill eases back to 0 over 140 ms; a completed hold
                        // keeps its fill.
                        animationJob.value?.cancel()
                        gate.cancel()
                        if (!committed.value || !isActive) {
                            animationJob.value = scope.launch {
                                progress.animateTo(0f, tween(140))
                            }
                        }
                    }
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        // Faint tinted backdrop across the whole bar, drawn under the fill.
        Box(Modifier.fillMaxSize().background(StopHoldRed.copy(alpha = 0.08f)))
        Box(
            Modifier.matchParentSize().drawBehind {
                // Fill width scales with the fraction: a 400 px wide bar at 0.25 draws a 100 px
                // red rectangle from the left edge.
                drawRect(
                    color = StopHoldRed.copy(alpha = 0.9f),
                    size = Size(size.width * displayProgress, size.height),
                )
            }
        )
        Text(
            text = when {
                // With checkStatus set and no status, the label reads "Stop unconfirmed · Check
                // status".
                checkStatus -> "${status ?: "Stop unconfirmed"} · Check status"
                status != null -> status
                else -> "■  Hold to stop"
            },
            color = MaterialTheme.colorScheme.onSurface,
            fontWeight = FontWeight.SemiBold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
            modifier = Modifier.padding(horizontal = 12.dp),
            style = MaterialTheme.typography.labelLarge,
        )
    }

    // Keyboard and accessibility activation ask for confirmation instead of a hold.
    if (confirm.value) {
        // The confirm button repeats commit's guard inline, because commit exists only inside the
        // pointerInput scope; with enabled false the button is disabled.
        AlertDialog(
            onDismissRequest = { confirm.value = false },
            title = { Text("") },
            text = { Text("") },
            confirmButton = {
                Button(
                    onClick = {
                        confirm.value = false
                        if (enabled && !committed.value) {
                            // Setting committed before calling onStop makes a later
                            // hold-completion or confirmation a no-op until a new press clears it.
                            committed.value = true
                            haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                            onStopState()
                        }
                    },
                    enabled = enabled,
                ) {
                    Text("")
                }
            },
            dismissButton = {
                TextButton(onClick = { confirm.value = false }) {
                    Text("")
                }
            },
        )
    }
}
