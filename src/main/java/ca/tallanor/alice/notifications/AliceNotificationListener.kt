package ca.tallanor.alice.notifications

import android.app.PendingIntent
import android.app.RemoteInput
import android.content.Intent
import android.os.Bundle
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import ca.tallanor.alice.AliceApplication
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

/**
 * Normalizes each posted notification and hands it to the app's NotificationBridge; its companion
 * sends inline replies through the connected instance.
 */
class AliceNotificationListener : NotificationListenerService() {
    /**
     * The last emitted state per notification key, so an unchanged update is not sent again.
     */
    private val previous = ConcurrentHashMap<String, NotificationNormalizer.PreviousState>()

    override fun onListenerConnected() {
        instance = this
    }

    override fun onListenerDisconnected() {
        if (instance === this) instance = null
    }

    override fun onDestroy() {
        if (instance === this) instance = null
        super.onDestroy()
    }

    /**
     * The normalizer drops the app's own notifications and unchanged updates.
     */
    override fun onNotificationPosted(sbn: StatusBarNotification, rankingMap: RankingMap?) {
        val ranking = Ranking().takeIf { rankingMap?.getRanking(sbn.key, it) == true }
        val normalized = NotificationNormalizer.normalize(
            context = this,
            sbn = sbn,
            lastAudiblyAlertedMillis = ranking?.lastAudiblyAlertedMillis ?: 0L,
            previous = previous[sbn.key],
            conversationShortcutId = ranking?.conversationShortcutInfo?.id,
        ) ?: return
        previous[sbn.key] = NotificationNormalizer.PreviousState(normalized.contentHash, normalized.alertedAtUnixMs)
        (application as AliceApplication).container.notificationBridge.enqueue(normalized)
    }

    override fun onNotificationRemoved(sbn: StatusBarNotification) {
        previous.remove(sbn.key)
    }

    companion object {
        @Volatile
        private var instance: AliceNotificationListener? = null

        val isConnected: Boolean get() = instance != null

        /**
         * Replies to the active notification [key] of [expectedPackage] through its free-form
         * RemoteInput. Success means the reply intent was sent, not that the message was delivered.
         */
        fun reply(key: String, text: String, expectedPackage: String): ReplyExecution {
            if (text.isBlank()) return refused("invalid", "reply_text_empty")
            val listener = instance ?: return refused("unavailable", "notification_listener_not_connected")
            val sbn = runCatching { listener.getActiveNotifications(arrayOf(key)) }.getOrNull()
                ?.firstOrNull { it.key == key }
                ?: return refused("unavailable", "notification_not_active")
            if (sbn.packageName != expectedPackage) return refused("rejected", "notification_package_mismatch")
            val action = NotificationReplySupport.replyAction(sbn.notification)
                ?: return refused("unavailable", "notification_reply_unavailable")
            val input = action.remoteInputs.first { it.allowFreeFormInput }
            val fill = Intent()
            RemoteInput.addResultsToIntent(arrayOf(input), fill, Bundle().apply { putCharSequence(input.resultKey, text) })
            RemoteInput.setResultsSource(fill, RemoteInput.SOURCE_FREE_FORM_INPUT)
            try {
                action.actionIntent.send(listener, 0, fill)
            } catch (_: PendingIntent.CanceledException) {
                return refused("unavailable", "notification_reply_intent_cancelled")
            } catch (_: SecurityException) {
                return refused("failed", "reply_security_error")
            }
            return ReplyExecution(
                "ok",
                JSONObject()
                    .put("confirmed", true)
                    .put("outcome", "notification_reply_dispatched")
                    .put("notification_key", key)
                    .put("package", sbn.packageName),
            )
        }

        private fun refused(status: String, reason: String) =
            ReplyExecution(status, JSONObject().put("confirmed", false).put("reason", reason))
    }
}
