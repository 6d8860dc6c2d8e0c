/*
 * Reads SMS rows from the Telephony provider and sends SMS for an app that holds the assistant
 * role. read() queries the provider, and rowToJson attaches a reply token from SmsReplyTokenStore
 * whenever a reply could be attempted. reply() takes that token back, reloads and re-checks the
 * message, splits the text and waits for sent callbacks through SmsSentConfirmation. send()
 * follows the same path, but it resolves its recipient through a ContactControl token and always
 * uses the default SMS subscription. Both send paths end in callbackExecution, which maps the
 * callback codes through SmsOutcomePolicy into an SmsExecution status and JSON data.
 */
package ca.tallanor.alice.sms

import android.Manifest
import android.app.Activity
import android.app.role.RoleManager
import android.content.ContentUris
import android.content.Context
import android.content.pm.PackageManager
import android.provider.Telephony
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import ca.tallanor.alice.contacts.ContactControl
import org.json.JSONArray
import org.json.JSONObject
import java.nio.charset.StandardCharsets
import java.util.Locale

object SmsControl {
    /**
     * Applies to the query after trimming, so surrounding whitespace does not count toward the
     * limit.
     */
    private const val MAX_QUERY_CHARS = 500
    /**
     * Shared by reply and send; the text is checked against this char count and the byte limit
     * below.
     */
    private const val MAX_REPLY_CHARS = 4000
    private const val MAX_REPLY_BYTES = 16_000
    /**
     * Counts every cursor row examined, including search rows that fail to match, so a search can
     * stop before filling its limit.
     */
    private const val MAX_SCAN_ROWS = 1000
    /**
     * Passed to SmsSentConfirmation.await as the longest wait for sent callbacks on reply and
     * send.
     */
    private const val SEND_CONFIRM_TIMEOUT_MS = 45_000L
    /**
     * Shared by the list query and the by-id query; rowFromCursor looks columns up by name, so any
     * column it reads must appear here or getColumnIndexOrThrow throws.
     */
    private val projection = arrayOf("_id", Telephony.Sms.THREAD_ID, Telephony.Sms.ADDRESS, Telephony.Sms.BODY, Telephony.Sms.DATE, Telephony.Sms.TYPE, Telephony.Sms.SUBSCRIPTION_ID)

    /**
     * The assistant role counts only if a RoleManager exists and the role is both available and
     * held; the other three flags come from the telephony messaging feature and the READ_SMS and
     * SEND_SMS grants.
     */
    fun status(context: Context): SmsAccessStatus {
        val roleManager = context.getSystemService(RoleManager::class.java)
        return SmsAccessStatus(roleManager != null && roleManager.isRoleAvailable(RoleManager.ROLE_ASSISTANT) && roleManager.isRoleHeld(RoleManager.ROLE_ASSISTANT), context.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING), context.checkSelfPermission(Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED, context.checkSelfPermission(Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED)
    }

    fun read(context: Context, mode: String, query: String?, messageId: Long?, sinceSeconds: Int, limit: Int, direction: String): SmsExecution {
        val access = status(context)
        // A reason ending in "permission_required" gives status permission_required; any other
        // reason, including null, gives unavailable.
        if (!access.canRead) return SmsExecution(if (access.readReason()?.endsWith("permission_required") == true) "permission_required" else "unavailable", access.toJson().put("reason", access.readReason()))
        val normalized = mode.lowercase(Locale.ROOT)
        if (normalized == "get") {
            if (messageId == null || messageId <= 0) return SmsExecution("invalid", JSONObject().put("reason", "message_id_required"))
            // A missing row is still "ok" with found=false. queryMessageById also returns null on
            // a SecurityException, so a denial here looks the same.
            val row = queryMessageById(context, messageId) ?: return SmsExecution("ok", JSONObject().put("found", false).put("message_id", messageId.toString()))
            return SmsExecution("ok", JSONObject().put("found", true).put("message", rowToJson(context, row, access)))
        }
        // Modes are matched case-insensitively; "get" was handled above, so only these three list
        // modes reach the provider query.
        if (normalized !in setOf("latest", "recent", "search")) return SmsExecution("invalid", JSONObject().put("reason", "invalid_sms_read_mode"))
        val normalizedQuery = query?.trim().orEmpty()
        if (normalizedQuery.length > MAX_QUERY_CHARS) return SmsExecution("invalid", JSONObject().put("reason", "query_too_long"))
        if (normalized == "search" && normalizedQuery.isBlank()) return SmsExecution("invalid", JSONObject().put("reason", "query_required"))
        // A blank direction falls back to "all"; any other value besides incoming or outgoing is
        // rejected.
        val normalizedDirection = direction.lowercase(Locale.ROOT).ifBlank { "all" }
        if (normalizedDirection !in setOf("incoming", "outgoing", "all")) return SmsExecution("invalid", JSONObject().put("reason", "invalid_direction"))
        // For example, a limit of 0 becomes 1 and 200 becomes 50.
        val boundedLimit = limit.coerceIn(1, 50)
        // The window is clamped to between 1 second and 365 days, and multiplying by 1000L widens
        // to Long before overflow. For example, 3600 gives a cutoff of now minus 3,600,000 ms.
        val cutoffMs = System.currentTimeMillis() - sinceSeconds.coerceIn(1, 31536000) * 1000L
        val selectionParts = mutableListOf("date>=?")
        val selectionArgs = mutableListOf(cutoffMs.toString())
        // Only inbox and sent types are selected, so rows of any other type value never appear in
        // list results.
        when (normalizedDirection) { "incoming" -> { selectionParts.add("type=?"); selectionArgs.add(Telephony.Sms.MESSAGE_TYPE_INBOX.toString()) }; "outgoing" -> { selectionParts.add("type=?"); selectionArgs.add(Telephony.Sms.MESSAGE_TYPE_SENT.toString()) }; else -> { selectionParts.add("(type=? OR type=?)"); selectionArgs.add(Telephony.Sms.MESSAGE_TYPE_INBOX.toString()); selectionArgs.add(Telephony.Sms.MESSAGE_TYPE_SENT.toString()) } }
        val results = JSONArray()
        var scanned = 0
        val needle = normalizedQuery.lowercase(Locale.ROOT)
        try {
            // Rows come newest first. The loop stops when the cursor ends, when 1000 rows have
            // been scanned or when the limit is filled. "latest" breaks after its first row, so it
            // returns at most one message whatever the limit. "search" keeps a row only if its
            // lowercased body or address contains the lowercased query.
            context.contentResolver.query(Telephony.Sms.CONTENT_URI, projection, selectionParts.joinToString(" AND "), selectionArgs.toTypedArray(), "${Telephony.Sms.DATE} DESC")?.use { cursor ->
                while (cursor.moveToNext() && scanned < MAX_SCAN_ROWS && results.length() < boundedLimit) { scanned += 1; val row = rowFromCursor(cursor); if (normalized == "search") { val body = row.body.lowercase(Locale.ROOT); if (!body.contains(needle) && !row.address.lowercase(Locale.ROOT).contains(needle)) continue }; results.put(rowToJson(context, row, access)); if (normalized == "latest") break }
            }
        } catch (e: SecurityException) { return SmsExecution("permission_required", access.toJson().put("reason", "read_sms_permission_denied")) } catch (e: Exception) { return SmsExecution("failed", JSONObject().put("reason", "sms_query_failed").put("detail", e.javaClass.simpleName)) }
        // found=false with scanned at 1000 means only the newest 1000 rows in the window were
        // examined.
        return SmsExecution("ok", JSONObject().put("found", results.length() > 0).put("messages", results).put("count", results.length()).put("scanned", scanned).put("direction", normalizedDirection).put("search_matches_address_or_body", normalized == "search").put("access", access.toJson()))
    }

    /**
     * Sends a reply to the message named by a token that rowToJson issued.
     */
    suspend fun reply(context: Context, replyToken: String, text: String): SmsExecution {
        val access = status(context)
        if (!access.canReply) return SmsExecution(if (access.replyReason()?.endsWith("permission_required") == true) "permission_required" else "unavailable", access.toJson().put("confirmed", false).put("reason", access.replyReason()))
        // Blankness is tested first, so whitespace-only text reports reply_text_empty rather than
        // too long.
        if (text.isBlank() || text.length > MAX_REPLY_CHARS || text.toByteArray(StandardCharsets.UTF_8).size > MAX_REPLY_BYTES) return SmsExecution("invalid", JSONObject().put("confirmed", false).put("reason", if (text.isBlank()) "reply_text_empty" else "reply_text_too_long"))
        // The token is parsed and its age checked before the message is reloaded. matches() then
        // compares it against the current row, so a reply only goes to the message the token was
        // issued for.
        val tokenFields = SmsReplyTokenStore.parse(replyToken) ?: return SmsExecution("rejected", JSONObject().put("confirmed", false).put("reason", "invalid_or_stale_sms_reply_token"))
        // A vanished row and a SecurityException during the lookup both end here as
        // sms_message_not_found.
        val row = queryMessageById(context, tokenFields.messageId) ?: return SmsExecution("unavailable", JSONObject().put("confirmed", false).put("reason", "sms_message_not_found"))
        if (!SmsReplyTokenStore.matches(context, replyToken, row)) return SmsExecution("rejected", JSONObject().put("confirmed", false).put("reason", "sms_reply_target_changed"))
        if (row.address.isBlank()) return SmsExecution("unavailable", JSONObject().put("confirmed", false).put("reason", "sms_address_missing"))
        val defaultSubscriptionId = SubscriptionManager.getDefaultSmsSubscriptionId()
        // The message's own subscription wins; the default is used only when the row's is
        // negative. For example, row -1 with default 2 sends on 2, and both negative stops here.
        val subscriptionId = when { row.subscriptionId >= 0 -> row.subscriptionId; defaultSubscriptionId >= 0 -> defaultSubscriptionId; else -> return SmsExecution("unavailable", JSONObject().put("confirmed", false).put("reason", "sms_subscription_unavailable")) }
        // If getSystemService yields null, the call on it throws and is caught, so the result is
        // "failed" like any other creation error.
        val smsManager = try { context.getSystemService(SmsManager::class.java).createForSubscriptionId(subscriptionId) } catch (e: Exception) { return SmsExecution("failed", JSONObject().put("confirmed", false).put("reason", "sms_manager_unavailable")) }
        // If divideMessage returns no parts, the whole text is sent as one part, so part_count is
        // never zero.
        val parts = try { smsManager.divideMessage(text).let { if (it.isEmpty()) arrayListOf(text) else ArrayList(it) } } catch (e: Exception) { return SmsExecution("failed", JSONObject().put("confirmed", false).put("reason", "sms_segmentation_failed")) }

        // Suspends until the sent callbacks arrive or the timeout passes; the result carries the
        // per-part codes, a timed-out flag and an uncertainty reason.
        val callback = SmsSentConfirmation.await(context, smsManager, row.address, parts, SEND_CONFIRM_TIMEOUT_MS)
        // delivery_confirmed is always false here; callbackExecution adds the "confirmed" field
        // and the outcome.
        val data = JSONObject().put("message_id", row.id.toString()).put("thread_id", row.threadId.toString()).put("subscription_id", subscriptionId).put("part_count", parts.size).put("delivery_confirmed", false)
        return callbackExecution(data, parts.size, callback)
    }

    /**
     * Sends to a contact chosen by a ContactControl token, and needs both SMS send access and
     * contact read access.
     */
    suspend fun send(context: Context, recipientToken: String, text: String): SmsExecution {
        val access = status(context)
        if (!access.canSend) return SmsExecution(if (access.sendReason()?.endsWith("permission_required") == true) "permission_required" else "unavailable", access.toJson().put("confirmed", false).put("reason", access.sendReason()))
        val contactAccess = ContactControl.status(context)
        // The contacts check runs before text validation, so a caller without contact access sees
        // that reason even for empty text.
        if (!contactAccess.canRead) return SmsExecution("permission_required", JSONObject().put("confirmed", false).put("reason", "read_contacts_permission_required"))
        if (text.isBlank() || text.length > MAX_REPLY_CHARS || text.toByteArray(StandardCharsets.UTF_8).size > MAX_REPLY_BYTES) return SmsExecution("invalid", JSONObject().put("confirmed", false).put("reason", if (text.isBlank()) "message_text_empty" else "message_text_too_long"))
        val recipient = ContactControl.resolveSmsRecipient(context, recipientToken) ?: return SmsExecution("rejected", JSONObject().put("confirmed", false).put("reason", "invalid_or_stale_contact_recipient_token"))
        if (recipient.number.isBlank()) return SmsExecution("unavailable", JSONObject().put("confirmed", false).put("reason", "contact_phone_number_missing"))
        // Unlike reply, there is no message row to take a subscription from, so only the default
        // SMS subscription is used.
        val subscriptionId = SubscriptionManager.getDefaultSmsSubscriptionId()
        if (subscriptionId < 0) return SmsExecution("unavailable", JSONObject().put("confirmed", false).put("reason", "sms_subscription_unavailable"))
        val smsManager = try { context.getSystemService(SmsManager::class.java).createForSubscriptionId(subscriptionId) } catch (e: Exception) { return SmsExecution("failed", JSONObject().put("confirmed", false).put("reason", "sms_manager_unavailable")) }
        val parts = try { smsManager.divideMessage(text).let { if (it.isEmpty()) arrayListOf(text) else ArrayList(it) } } catch (e: Exception) { return SmsExecution("failed", JSONObject().put("confirmed", false).put("reason", "sms_segmentation_failed")) }
        val callback = SmsSentConfirmation.await(context, smsManager, recipient.number, parts, SEND_CONFIRM_TIMEOUT_MS)
        val data = JSONObject().put("contact_id", recipient.contactId.toString()).put("contact_data_id", recipient.dataId.toString()).put("contact_display_name", recipient.displayName).put("subscription_id", subscriptionId).put("part_count", parts.size).put("delivery_confirmed", false)
        return callbackExecution(data, parts.size, callback)
    }

    /**
     * Classification is left to SmsOutcomePolicy. The raw codes always go into part_results, and
     * an unconfirmed outcome also gets a reason, labels and safe_to_retry_automatically=false.
     */
    private fun callbackExecution(data: JSONObject, partCount: Int, callback: SmsCallbackResult): SmsExecution {
        val outcome = SmsOutcomePolicy.classify(
            partCount = partCount,
            codes = callback.resultCodes,
            timedOut = callback.timedOut,
            uncertaintyReason = callback.uncertaintyReason
        )
        data.put("confirmed", outcome.confirmed).put("part_results", JSONArray(callback.resultCodes))
        if (outcome.confirmed) {
            data.put("outcome", outcome.outcome).put("confirmation", "android_sms_sent_callback")
        } else {
            data.put("reason", outcome.reason).put("safe_to_retry_automatically", false).put("part_result_labels", JSONArray(callback.resultCodes.map { smsResultLabel(it) }))
            // Only a failure with exactly one code gets top-level result fields. For example, a
            // single part failing with RESULT_ERROR_RADIO_OFF adds result_label "radio_off", while
            // multi-part failures carry only the label array.
            if (outcome.status == "failed" && callback.resultCodes.size == 1) data.put("result_code", callback.resultCodes.single()).put("result_label", smsResultLabel(callback.resultCodes.single()))
        }
        return SmsExecution(outcome.status, data)
    }

    /**
     * Reply eligibility first takes the access reason, then a missing address. A token is
     * requested only when both pass, and a null token turns can_attempt back to false.
     */
    private fun rowToJson(context: Context, row: SmsRow, access: SmsAccessStatus): JSONObject {
        val reason = if (!access.canReply) access.replyReason() else if (row.address.isBlank()) "sms_address_missing" else null
        val reply = JSONObject().put("can_attempt", reason == null).put("reason", reason).put("requires_sent_callback", true).put("success_confirmation", "sms_sent_to_network").put("delivery_confirmation_available", false)
        // Any type other than inbox is labelled outgoing; list queries return only inbox and sent
        // rows, but "get" applies no type filter.
        val json = JSONObject().put("message_id", row.id.toString()).put("thread_id", row.threadId.toString()).put("address", row.address).put("body", row.body).put("timestamp_unix_ms", row.dateMs).put("direction", if (row.type == Telephony.Sms.MESSAGE_TYPE_INBOX) "incoming" else "outgoing").put("subscription_id", row.subscriptionId).put("reply", reply)
        if (reason == null) {
            val token = SmsReplyTokenStore.create(context, row)
            if (token == null) reply.put("can_attempt", false).put("reason", "sms_safety_token_unavailable") else json.put("reply_token", token)
        }
        return json
    }

    /**
     * An empty cursor or a SecurityException gives null; other exceptions propagate to the caller.
     */
    private fun queryMessageById(context: Context, id: Long): SmsRow? = try { context.contentResolver.query(ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, id), projection, null, null, null)?.use { if (it.moveToFirst()) rowFromCursor(it) else null } } catch (e: SecurityException) { null }
    /**
     * Null address and body become empty strings, which the blank-address checks in rowToJson and
     * reply rely on.
     */
    private fun rowFromCursor(cursor: android.database.Cursor) = SmsRow(cursor.getLong(cursor.getColumnIndexOrThrow("_id")), cursor.getLong(cursor.getColumnIndexOrThrow(Telephony.Sms.THREAD_ID)), cursor.getString(cursor.getColumnIndexOrThrow(Telephony.Sms.ADDRESS)).orEmpty(), cursor.getString(cursor.getColumnIndexOrThrow(Telephony.Sms.BODY)).orEmpty(), cursor.getLong(cursor.getColumnIndexOrThrow(Telephony.Sms.DATE)), cursor.getInt(cursor.getColumnIndexOrThrow(Telephony.Sms.TYPE)), cursor.getInt(cursor.getColumnIndexOrThrow(Telephony.Sms.SUBSCRIPTION_ID)))
    /**
     * Codes not listed become "sms_error_" plus the number, for example 99 gives "sms_error_99".
     */
    private fun smsResultLabel(code: Int): String = when (code) { Activity.RESULT_OK -> "ok"; SmsManager.RESULT_ERROR_GENERIC_FAILURE -> "generic_failure"; SmsManager.RESULT_ERROR_RADIO_OFF -> "radio_off"; SmsManager.RESULT_ERROR_NULL_PDU -> "null_pdu"; SmsManager.RESULT_ERROR_NO_SERVICE -> "no_service"; SmsManager.RESULT_ERROR_LIMIT_EXCEEDED -> "limit_exceeded"; SmsManager.RESULT_ERROR_SHORT_CODE_NOT_ALLOWED -> "short_code_not_allowed"; SmsManager.RESULT_ERROR_SHORT_CODE_NEVER_ALLOWED -> "short_code_never_allowed"; else -> "sms_error_$code" }
}
