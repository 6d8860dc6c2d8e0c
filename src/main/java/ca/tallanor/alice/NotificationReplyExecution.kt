/*
 * When invoked, it passes its stored notification key, text and expected package to
 * AliceNotificationListener.reply and returns that call's ReplyExecution.
 */
package ca.tallanor.alice

import ca.tallanor.alice.notifications.AliceNotificationListener
import ca.tallanor.alice.notifications.ReplyExecution

internal class NotificationReplyExecution(
    private val notificationKey: String,
    private val text: String,
    private val expectedPackage: String
) {
    suspend operator fun invoke(): ReplyExecution =
        AliceNotificationListener.reply(notificationKey, text, expectedPackage)
}
