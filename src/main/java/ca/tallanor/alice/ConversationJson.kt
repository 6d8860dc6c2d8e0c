package ca.tallanor.alice

import ca.tallanor.alice.data.HomeLocationSettings
import org.json.JSONArray
import org.json.JSONObject

/**
 * Maps the server's JSON payloads to the app's models. Missing fields take the models' defaults;
 * a history row without an id or role is skipped.
 */
internal object ConversationJson {
    fun messages(array: JSONArray?): List<ConversationMessage> =
        (0 until (array?.length() ?: 0)).mapNotNull { index ->
            val row = array?.optJSONObject(index) ?: return@mapNotNull null
            val id = row.optString("id").ifBlank { return@mapNotNull null }
            val role = row.optString("role").ifBlank { return@mapNotNull null }
            val attachments = row.optJSONArray("attachments")
            ConversationMessage(
                id = id,
                role = role,
                content = row.optString("content"),
                sequence = row.longOrNull("sequence"),
                platformMessageId = row.optString("platform_message_id").ifBlank { null },
                timestampUnixMs = row.longOrNull("timestamp_unix_ms"),
                truncated = row.optBoolean("truncated", false),
                attachments = (0 until (attachments?.length() ?: 0)).mapNotNull { attachmentIndex ->
                    val image = attachments?.optJSONObject(attachmentIndex) ?: return@mapNotNull null
                    ConversationAttachment(
                        imageId = image.optString("image_id").ifBlank { return@mapNotNull null },
                        width = image.longOrNull("width")?.toInt(),
                        height = image.longOrNull("height")?.toInt(),
                    )
                },
            )
        }

    fun metrics(metrics: JSONObject?): ConversationMetrics {
        val m = metrics ?: return ConversationMetrics()
        return ConversationMetrics(
            contextUsed = m.optLong("context_used", 0),
            contextCapacity = m.optLong("context_capacity", 0),
            contextPercent = if (m.isNull("context_percent")) null else m.optDouble("context_percent"),
            inputTokens = m.optLong("input_tokens", 0),
            outputTokens = m.optLong("output_tokens", 0),
            totalTokens = m.optLong("total_tokens", 0),
            messageCount = m.optInt("message_count", 0),
            userTurns = m.optInt("user_turns", 0),
            startedUnixMs = m.longOrNull("started_unix_ms"),
            updatedUnixMs = m.longOrNull("updated_unix_ms"),
        )
    }

    fun home(home: JSONObject?): HomeLocationSettings {
        val h = home ?: return HomeLocationSettings()
        return HomeLocationSettings(
            label = h.optString("label").ifBlank { "home" },
            address = h.optString("address"),
            city = h.optString("city"),
            region = h.optString("region"),
            postalCode = h.optString("postal_code"),
            country = h.optString("country"),
            timezone = h.optString("timezone"),
            latitude = if (h.isNull("lat")) null else h.optDouble("lat"),
            longitude = if (h.isNull("lon")) null else h.optDouble("lon"),
        )
    }

    /** A clarification request, or null without an id. */
    fun clarification(payload: JSONObject?): PendingClarifyUi? {
        val p = payload ?: return null
        val choices = p.optJSONArray("choices")
        return PendingClarifyUi(
            clarifyId = p.optString("clarify_id").ifBlank { return null },
            question = p.optString("question"),
            choices = (0 until (choices?.length() ?: 0)).mapNotNull { choices?.optString(it)?.ifBlank { null } },
            multiSelect = p.optBoolean("multi_select", false),
        )
    }

    private fun JSONObject.longOrNull(name: String): Long? =
        if (isNull(name)) null else (opt(name) as? Number)?.toLong()
}
