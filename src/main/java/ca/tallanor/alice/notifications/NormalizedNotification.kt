/*
 * Holds one notification as flat fields and turns it into a JSONObject with snake_case keys.
 * toJson first builds the messages array, then the top-level object, which carries a version
 * number "v" of 1. Nullable fields are written as JSON null instead of being dropped, so each
 * listed key is present in the output.
 */
package ca.tallanor.alice.notifications

import org.json.JSONArray
import org.json.JSONObject

/**
 * The fields after contentHash have null defaults, so callers can leave them out; each still
 * appears in the JSON, as null.
 */
data class NormalizedNotification(
    val eventId: String,
    val notificationKey: String,
    val postedAtUnixMs: Long,
    val alertedAtUnixMs: Long?,
    val alerted: Boolean,
    val packageName: String,
    val app: String,
    val category: String?,
    val isConversation: Boolean,
    val conversation: String?,
    val sender: String?,
    val title: String?,
    val text: String?,
    val messages: List<NormalizedMessage>,
    val replyAvailable: Boolean,
    val contentHash: String,

    val notificationId: Int? = null,
    val notificationTag: String? = null,
    val groupKey: String? = null,
    val overrideGroupKey: String? = null,
    val shortcutId: String? = null,
    val locusId: String? = null,
    val channelId: String? = null,
    val conversationShortcutId: String? = null,
    val senderPersonKey: String? = null,
    val senderPersonUri: String? = null,
    val isGroupConversation: Boolean? = null,
) {
    /**
     * Every put returns the same JSONObject, which lets the whole object be built in one chained
     * expression.
     */
    fun toJson(): JSONObject {
        val messagesJson = JSONArray()
        // Messages keep their list order in the array. A null sender becomes JSONObject.NULL so
        // the "sender" key stays in each message object.
        messages.forEach { message ->
            messagesJson.put(
                JSONObject()
                    .put("sender", message.sender ?: JSONObject.NULL)
                    .put("text", message.text)
                    .put("timestamp_unix_ms", message.timestampUnixMs),
            )
        }

        // JSONObject.NULL is used because org.json's put with a Kotlin null value removes the key
        // instead of storing null.
        return JSONObject()
            .put("v", 1)
            .put("event_id", eventId)
            .put("notification_key", notificationKey)
            .put("posted_at_unix_ms", postedAtUnixMs)
            .put("alerted_at_unix_ms", alertedAtUnixMs ?: JSONObject.NULL)
            .put("alerted", alerted)
            .put("package", packageName)
            .put("app", app)
            .put("category", category ?: JSONObject.NULL)
            .put("is_conversation", isConversation)
            .put("conversation", conversation ?: JSONObject.NULL)
            .put("sender", sender ?: JSONObject.NULL)
            .put("title", title ?: JSONObject.NULL)
            .put("text", text ?: JSONObject.NULL)
            .put("messages", messagesJson)
            .put("reply_available", replyAvailable)
            .put("content_hash", contentHash)
            .put("notification_id", notificationId ?: JSONObject.NULL)
            .put("notification_tag", notificationTag ?: JSONObject.NULL)
            .put("group_key", groupKey ?: JSONObject.NULL)
            .put("override_group_key", overrideGroupKey ?: JSONObject.NULL)
            .put("shortcut_id", shortcutId ?: JSONObject.NULL)
            .put("locus_id", locusId ?: JSONObject.NULL)
            .put("channel_id", channelId ?: JSONObject.NULL)
            .put("conversation_shortcut_id", conversationShortcutId ?: JSONObject.NULL)
            .put("sender_person_key", senderPersonKey ?: JSONObject.NULL)
            .put("sender_person_uri", senderPersonUri ?: JSONObject.NULL)
            .put("is_group_conversation", isGroupConversation ?: JSONObject.NULL)
    }
}
