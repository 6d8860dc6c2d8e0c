package ca.tallanor.alice.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerId

/**
 * Keeps waiting while the tracked pointer stays down alone and within [preArmDistancePx] of [start];
 * returns false as soon as any of that stops holding. Meant to be bounded by a timeout.
 */
internal suspend fun AwaitPointerEventScope.awaitArmed(start: Offset, preArmDistancePx: Float, trackedId: PointerId): Boolean {
    // Only a return or coroutine cancellation ends this loop.
    while (true) {
        val event = awaitPointerEvent()
        // If this event lacks the tracked pointer, arming fails.
        val change = event.changes.firstOrNull { it.id == trackedId } ?: return false
        if (!change.pressed) return false
        // A second pressed pointer, as in a pinch, fails arming.
        if (event.changes.count { it.pressed } > 1) return false
        val distance = (change.position - start).getDistance()
        // Exactly preArmDistancePx away still counts as inside.
        if (distance > preArmDistancePx) return false
    }
}
