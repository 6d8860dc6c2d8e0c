/*
 * On each new press, sets the linger time to 12 seconds and bumps the interaction revision so its
 * readers see a change, then waits until all pointers are released.
 */
package ca.tallanor.alice.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

internal suspend fun AwaitPointerEventScope.avatarConversationGesture(lingerMillis: MutableState<Long>, interactionRevision: MutableState<Long>) {
    awaitFirstDown(requireUnconsumed = false)
    lingerMillis.value = 12_000L
    interactionRevision.value += 1L
    do {
        val event = awaitPointerEvent()
    } while (event.changes.any { it.pressed })
}
