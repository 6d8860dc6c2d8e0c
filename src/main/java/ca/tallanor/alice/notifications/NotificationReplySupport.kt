package ca.tallanor.alice.notifications

import android.app.Notification

/**
 * Finds a notification's inline reply: an action with a RemoteInput that accepts free-form text.
 */
object NotificationReplySupport {
    fun replyAction(notification: Notification): Notification.Action? =
        notification.actions?.firstOrNull { action -> action.remoteInputs?.any { it.allowFreeFormInput } == true }

    fun isReplyAvailable(notification: Notification): Boolean = replyAction(notification) != null
}
