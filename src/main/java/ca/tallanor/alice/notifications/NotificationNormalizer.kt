/*
 * Turns a posted status-bar notification into a NormalizedNotification, or returns null when it
 * should be ignored or has not meaningfully changed. It drops this app's own notifications, group
 * summaries, ongoing media transport entries and other ongoing non-conversational ones. Text
 * fields pass through clean, which strips control characters and caps their length, and
 * MessagingStyle messages are read from the extras. The result's fields are joined into one
 * canonical string and hashed with SHA-256. That hash and the alert time are compared with the
 * caller's PreviousState, so the caller must pass back the contentHash and alertedAtUnixMs it last
 * received for the same notification.
 */
package ca.tallanor.alice.notifications

import android.app.Notification
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.service.notification.StatusBarNotification
import java.security.MessageDigest
import java.util.UUID

object NotificationNormalizer {
    /**
     * Values from the last emitted result for this notification; a null state makes any hash count
     * as changed.
     */
    data class PreviousState(val contentHash: String?, val lastAlertedAtUnixMs: Long?)

    /**
     * Returns null when the notification is filtered out, or when neither its content nor its
     * audible alert time differs from the previous state.
     */
    fun normalize(
        context: Context,
        sbn: StatusBarNotification,
        lastAudiblyAlertedMillis: Long,
        previous: PreviousState?,
        conversationShortcutId: String? = null,
    ): NormalizedNotification? {
        val notification = sbn.notification ?: return null
        if (sbn.packageName == context.packageName) return null
        /**
         * Summary entries of a group are skipped; only the grouped child notifications are
         * normalized.
         */
        if (notification.flags and Notification.FLAG_GROUP_SUMMARY != 0) return null
        val category = notification.category?.take(500)
        /**
         * Ongoing media transport notifications are dropped, while a non-ongoing one in that
         * category is still processed.
         */
        if (category == Notification.CATEGORY_TRANSPORT && sbn.isOngoing) return null

        val extras = notification.extras
        val title = clean(extras?.getCharSequence(Notification.EXTRA_TITLE), 500)
        /**
         * Big text is used only when the plain text is missing or cleans to nothing, for example
         * when it holds only spaces and control characters.
         */
        val visibleText = clean(extras?.getCharSequence(Notification.EXTRA_TEXT), 4_000)
            ?: clean(extras?.getCharSequence(Notification.EXTRA_BIG_TEXT), 4_000)
        /**
         * API 33 and above use the typed getter; older versions fall back to the deprecated
         * untyped one.
         */
        val rawMessages = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            extras?.getParcelableArray(Notification.EXTRA_MESSAGES, Parcelable::class.java).orEmpty()
        } else {
            legacyParcelableArray(extras, Notification.EXTRA_MESSAGES)
        }
        /**
         * Parse failures yield an empty list. Only the last 20 raw messages are kept before blank
         * ones are removed, so fewer than 20 may remain.
         */
        val parsedMessages = runCatching {
            Notification.MessagingStyle.Message.getMessagesFromBundleArray(rawMessages).takeLast(20)
        }.getOrDefault(emptyList())

        val messages = parsedMessages.mapNotNull { message ->
            val text = clean(message.text, 4_000) ?: return@mapNotNull null
            NormalizedMessage(
                sender = clean(message.senderPerson?.name, 500),
                text = text,
                timestampUnixMs = message.timestamp,
            )
        }
        /**
         * Uses the same text filter as messages, so this is the native message behind
         * messages.lastOrNull(), kept for its Person key and URI.
         */
        val latestNativeMessage = parsedMessages.lastOrNull { clean(it.text, 4_000) != null }
        val latestSenderPerson = latestNativeMessage?.senderPerson
        /**
         * Falls back to the title when there are no messages or the latest message has no sender
         * name.
         */
        val latestSender = messages.lastOrNull()?.sender ?: title
        val conversation = clean(extras?.getCharSequence(Notification.EXTRA_CONVERSATION_TITLE), 500)
            ?: latestSender
            ?: title
        val looksConversational = category == Notification.CATEGORY_MESSAGE || messages.isNotEmpty()
        /**
         * Ongoing notifications survive only if they have the message category or at least one
         * parsed message.
         */
        if (sbn.isOngoing && !looksConversational) return null

        val replyAvailable = NotificationReplySupport.isReplyAvailable(notification)
        val platformTag = clean(sbn.tag, 2_000)
        val platformGroupKey = clean(sbn.groupKey, 2_000)
        val overrideGroupKey = clean(sbn.overrideGroupKey, 2_000)
        val shortcutId = clean(notification.shortcutId, 2_000)
        val locusId = clean(notification.locusId?.id, 2_000)
        val channelId = clean(notification.channelId, 500)
        val nativeConversationShortcutId = clean(conversationShortcutId, 2_000)
        val nativeSenderPersonKey = clean(latestSenderPerson?.key, 2_000)
        val nativeSenderPersonUri = clean(latestSenderPerson?.uri, 2_000)
        /**
         * Stays null when the extra is absent, so "not stated" is kept separate from false.
         */
        val nativeIsGroupConversation = extras
            ?.takeIf { it.containsKey(Notification.EXTRA_IS_GROUP_CONVERSATION) }
            ?.getBoolean(Notification.EXTRA_IS_GROUP_CONVERSATION)
        /**
         * If the label lookup throws, the package name is used as the app name.
         */
        val appName = runCatching {
            val info = context.packageManager.getApplicationInfo(sbn.packageName, 0)
            context.packageManager.getApplicationLabel(info).toString()
        }.getOrDefault(sbn.packageName).take(500)

        // Fields are joined with unit/record/group separators so the hash input is unambiguous.
        val canonical = buildString {
            append(sbn.packageName).append('\u001f')
            append(category.orEmpty()).append('\u001f')
            append(looksConversational).append('\u001f')
            append(conversation.orEmpty()).append('\u001f')
            append(latestSender.orEmpty()).append('\u001f')
            append(title.orEmpty()).append('\u001f')
            append(visibleText.orEmpty()).append('\u001f')
            append(replyAvailable).append('\u001f')
            append(sbn.id).append('\u001f')
            append(platformTag.orEmpty()).append('\u001f')
            append(platformGroupKey.orEmpty()).append('\u001f')
            append(overrideGroupKey.orEmpty()).append('\u001f')
            append(shortcutId.orEmpty()).append('\u001f')
            append(locusId.orEmpty()).append('\u001f')
            append(channelId.orEmpty()).append('\u001f')
            append(nativeConversationShortcutId.orEmpty()).append('\u001f')
            append(nativeSenderPersonKey.orEmpty()).append('\u001f')
            append(nativeSenderPersonUri.orEmpty()).append('\u001f')
            append(nativeIsGroupConversation?.toString().orEmpty()).append('\u001f')
            // Each message is written as sender, RS, text, RS, timestamp, then GS, so its order
            // and timestamps affect the hash.
            messages.forEach { append(it.sender.orEmpty()).append('\u001e').append(it.text).append('\u001e').append(it.timestampUnixMs).append('\u001d') }
        }
        /**
         * Produces "sha256:" followed by 64 lowercase hex digits of the UTF-8 bytes.
         */
        val hash = "sha256:${MessageDigest.getInstance("SHA-256").digest(canonical.toByteArray()).joinToString("") { "%02x".format(it) }}"
        /**
         * A value of 0 or below means no audible alert and becomes null.
         */
        val effectiveAlert = lastAudiblyAlertedMillis.takeIf { it > 0 }
        /**
         * With a previous alert time of 1000 and a current one of 1000 this is false; with 2000,
         * or with no previous state, it is true.
         */
        val audibleAlertChanged = effectiveAlert != null && previous?.lastAlertedAtUnixMs != effectiveAlert
        val contentChanged = previous?.contentHash != hash
        /**
         * Non-conversational notifications are emitted only on a new audible alert, never for
         * content changes alone.
         */
        if (!audibleAlertChanged && !looksConversational) return null
        /**
         * Conversational notifications are also emitted when the hash differs from the previous
         * one.
         */
        if (!contentChanged && !audibleAlertChanged) return null

        /**
         * The eventId is new on every call; notificationKey is what identifies the same platform
         * notification across updates.
         */
        return NormalizedNotification(
            eventId = "notif_${UUID.randomUUID()}",
            notificationKey = sbn.key.take(1_000),
            postedAtUnixMs = sbn.postTime,
            alertedAtUnixMs = effectiveAlert,
            alerted = audibleAlertChanged,
            packageName = sbn.packageName.take(500),
            app = appName,
            category = category,
            isConversation = looksConversational,
            conversation = conversation,
            sender = latestSender,
            title = title,
            text = visibleText ?: messages.lastOrNull()?.text,
            messages = messages,
            replyAvailable = replyAvailable,
            contentHash = hash,
            notificationId = sbn.id,
            notificationTag = platformTag,
            groupKey = platformGroupKey,
            overrideGroupKey = overrideGroupKey,
            shortcutId = shortcutId,
            locusId = locusId,
            channelId = channelId,
            conversationShortcutId = nativeConversationShortcutId,
            senderPersonKey = nativeSenderPersonKey,
            senderPersonUri = nativeSenderPersonUri,
            isGroupConversation = nativeIsGroupConversation,
        )
    }

    @Suppress("DEPRECATION")
    private fun legacyParcelableArray(extras: Bundle?, key: String): Array<Parcelable> =
        extras?.getParcelableArray(key) ?: emptyArray()

    private fun clean(value: CharSequence?, max: Int): String? = value?.toString()
        ?.replace(Regex("[\u0000-\u0008\u000B\u000C\u000E-\u001F]"), " ")
        ?.trim()
        ?.takeIf(String::isNotEmpty)
        ?.take(max)
}
