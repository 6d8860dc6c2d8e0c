/*
 * Reads one touch sequence on the portrait. When the contextual action is visible, a press in the
 * bottom action strip is waited out without effect. Otherwise, TAP mode calls the tap callback on
 * a clean single-finger release. HOLD mode arms after a still 150 ms press, asks the start
 * callback, and then calls end on release or cancel on a long drag to the border or on losing the
 * pointer. Each callback is read from its State only at the moment it is invoked.
 */
package ca.tallanor.alice.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.unit.dp
import ca.tallanor.alice.data.VoiceInputMode

internal suspend fun AwaitPointerEventScope.alicePortraitGesture(
    actionStripHeightPx: Float,
    voiceInputMode: VoiceInputMode,
    currentContextualActionVisible: State<Boolean>,
    currentTap: State<() -> Unit>,
    currentHoldStart: State<() -> Boolean>,
    currentHoldCancel: State<() -> Unit>,
    currentHoldEnd: State<() -> Unit>
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    // The strip is the bottom actionStripHeightPx pixels, so with size.height 800 and a strip of
    // 120, any press at y >= 680 is swallowed until every pointer lifts.
    if (currentContextualActionVisible.value && down.position.y >= size.height - actionStripHeightPx) {
        do {
            val event = awaitPointerEvent()
            if (event.changes.none { it.pressed }) return
        } while (true)
    }

    val pointerId = down.id
    val start = down.position
    when (voiceInputMode) {
        VoiceInputMode.TAP -> {
            val slop = viewConfiguration.touchSlop * 1.5f
            // The cancel distance is never below 14dp: with touchSlop 8px, slop is 12px, and at
            // density 2, 14dp is 28px, so 28px wins.
            val cancelDistance = maxOf(slop, 14.dp.toPx())
            var dispatch = true
            while (true) {
                val event = awaitPointerEvent()
                // If the tracked pointer is missing from an event, the loop ends with no tap.
                val change = event.changes.firstOrNull { it.id == pointerId } ?: break
                // A second pressed finger at any point vetoes the tap, even if it lifts before
                // release.
                if (event.changes.count { it.pressed } > 1) dispatch = false
                val travelled = change.position - start
                if (travelled.getDistance() > cancelDistance) dispatch = false
                if (!change.pressed) {
                    if (dispatch) currentTap.value()
                    break
                }
            }
        }
        VoiceInputMode.HOLD -> {
            val slop = viewConfiguration.touchSlop * 1.5f
            val preArmDistance = maxOf(slop, 14.dp.toPx())
            // The hold arms once the pointer stays down and near its start for the whole pre-arm window.
            val armed = withTimeoutOrNull(150L) {
                while (true) {
                    val event = awaitPointerEvent()
                    val change = event.changes.firstOrNull { it.id == pointerId } ?: break
                    val travelled = change.position - start
                    if (travelled.getDistance() > preArmDistance) break
                    if (!change.pressed) break
                }
                // Breaking out on move, lift or lost pointer yields false. Only the timeout gives
                // null, which maps to armed.
                false
            } ?: true
            if (!armed) return
            // The start callback may refuse the hold, and returning false then ends the gesture
            // with neither cancel nor end.
            val active = currentHoldStart.value()
            if (!active) return
            // For a 400x600 px box at density 2, 0.32 × 400 is 128 and 96dp is 192, so largeDrag
            // is 192.
            val largeDrag = maxOf(96.dp.toPx(), minOf(size.width, size.height) * 0.32f)
            val edgeBand = 24.dp.toPx()
            while (true) {
                val event = awaitPointerEvent()
                val change = event.changes.firstOrNull { it.id == pointerId }
                if (change == null) {
                    currentHoldCancel.value()
                    return
                }
                val travelled = (change.position - start).getDistance()
                val atEdge = change.position.x <= edgeBand || change.position.x >= size.width - edgeBand ||
                    change.position.y <= edgeBand || change.position.y >= size.height - edgeBand
                val outside = change.position.x < 0f || change.position.x > size.width ||
                    change.position.y < 0f || change.position.y > size.height
                // Both conditions are required, so long drags inside the box or short moves near
                // the border keep the hold.
                if (travelled >= largeDrag && (atEdge || outside)) {
                    currentHoldCancel.value()
                    return
                }
                if (!change.pressed) {
                    currentHoldEnd.value()
                    return
                }
            }
        }
    }
}
