/*
 * Converts between the app's protocol values and the JSON text exchanged with the server. Each
 * outgoing builder assembles a payload JSONObject and hands it to the private envelope helper.
 * That helper adds the version, event id, type, conversation and optional turn id, then serializes
 * the result to a string. Incoming text goes through parse into a WireEvent, and parseHello and
 * parseError then read its payload, falling back to defaults for absent fields. No state is kept
 * between calls, and event ids come from TurnLedger.newEventId; four builders return a Pair of
 * that id and the JSON text.
 */
package ca.tallanor.alice.net

import ca.tallanor.alice.aep.InputPurpose
import ca.tallanor.alice.aep.ProtocolError
import ca.tallanor.alice.aep.ReconnectPolicy
import ca.tallanor.alice.aep.ServerHello
import ca.tallanor.alice.aep.ServerLimits
import ca.tallanor.alice.aep.TurnLedger
import ca.tallanor.alice.audio.AudioCaptureController
import ca.tallanor.alice.data.HomeLocationSettings
import org.json.JSONArray
import org.json.JSONObject

/** Builds and parses the AEP/1 wire format. */
object AepJson {
    /**
     * JSONObject(text) throws on malformed text, and getString throws when "type" is missing, so
     * only the event type is mandatory. The optional ids become null when absent or blank because
     * optString yields an empty string and ifBlank maps it to null. A missing payload becomes an
     * empty object, so readers never need a null check.
     */
    fun parse(text: String): WireEvent {
        val json = JSONObject(text)
        return WireEvent(
            id = json.optString("id").ifBlank { null },
            type = json.getString("type"),
            conversation = json.optString("conversation").ifBlank { null },
            turnId = json.optString("turn_id").ifBlank { null },
            payload = json.optJSONObject("payload") ?: JSONObject(),
        )
    }

    /**
     * Capabilities are sorted before serializing, so the same set always produces the same array
     * order. The device kind is fixed to "android", and the hello carries no turn id.
     */
    fun clientHello(
        conversation: String,
        deviceId: String,
        version: String,
        capabilities: Set<String>,
    ): String = envelope(
        "client.hello",
        conversation,
        payload = JSONObject()
            .put(
                "device",
                JSONObject()
                    .put("id", deviceId)
                    .put("kind", "android")
                    .put("software_version", version),
            )
            .put("capabilities", JSONArray(capabilities.sorted())),
    )

    /**
     * Optional fields are written only when they differ from their defaults. For example, NEW_TURN
     * with no target, no modality and no images gives a payload of just {"text": ...}. A blank
     * target or modality is treated the same as null.
     */
    fun inputText(
        conversation: String,
        turnId: String,
        text: String,
        purpose: InputPurpose = InputPurpose.NEW_TURN,
        targetTurnId: String? = null,
        replyModality: String? = null,
        imageIds: List<String> = emptyList(),
    ): String = envelope(
        "input.text",
        conversation,
        turnId,
        payload = JSONObject().put("text", text).apply {
            if (purpose != InputPurpose.NEW_TURN) put("purpose", purpose.wireName)
            if (!targetTurnId.isNullOrBlank()) put("target_turn_id", targetTurnId)
            if (!replyModality.isNullOrBlank()) put("reply_modality", replyModality)
            if (imageIds.isNotEmpty()) put("image_ids", JSONArray(imageIds))
        },
    )

    /**
     * Declares the raw audio format as signed 16-bit little-endian PCM, taking the sample rate and
     * channel count from AudioCaptureController so the announced format follows those constants.
     * Purpose, target and image ids follow the same omission rules as inputText, but there is no
     * reply_modality here.
     */
    fun audioBegin(
        conversation: String,
        turnId: String,
        streamId: String,
        purpose: InputPurpose = InputPurpose.NEW_TURN,
        targetTurnId: String? = null,
        imageIds: List<String> = emptyList(),
    ): String = envelope(
        "input.audio.begin",
        conversation,
        turnId,
        payload = JSONObject().put("stream_id", streamId).put("encoding", "pcm_s16le").put("sample_rate", AudioCaptureController.SAMPLE_RATE)
            .put("channels", AudioCaptureController.CHANNELS).apply {
                if (purpose != InputPurpose.NEW_TURN) put("purpose", purpose.wireName)
                if (!targetTurnId.isNullOrBlank()) put("target_turn_id", targetTurnId)
                if (imageIds.isNotEmpty()) put("image_ids", JSONArray(imageIds))
            },
    )

    /**
     * The payload names only the stream; the turn id travels in the envelope.
     */
    fun audioEnd(conversation: String, turnId: String, streamId: String): String =
        envelope("input.audio.end", conversation, turnId, payload = JSONObject().put("stream_id", streamId))

    fun audioCancel(conversation: String, turnId: String, streamId: String): String =
        envelope("input.audio.cancel", conversation, turnId, payload = JSONObject().put("stream_id", streamId))

    /**
     * turnId may be null, in which case the envelope omits turn_id entirely.
     */
    fun audioOutputDrained(conversation: String, turnId: String?, streamId: String): String =
        envelope("audio.output.drained", conversation, turnId, payload = JSONObject().put("stream_id", streamId))

    /**
     * The caller's requestId becomes the envelope id instead of a fresh one. The wire type is
     * audio.repeat_last.
     */
    fun regenerateLastReply(conversation: String, messageId: String, requestId: String): String =
        envelope("audio.repeat_last", conversation, id = requestId, payload = JSONObject().put("message_id", messageId))

    fun clarifyPlay(conversation: String, clarifyId: String): String =
        envelope("clarify.play", conversation, payload = JSONObject().put("clarify_id", clarifyId))

    /**
     * Produces a bare JSON array rather than an envelope. For example, choices ["a", "b"] become
     * the text ["a","b"].
     */
    fun clarifyChoicesResponse(choices: List<String>): String = JSONArray(choices).toString()

    /**
     * reply_modality is added only when it is non-blank.
     */
    fun clarifyRespond(conversation: String, clarifyId: String, response: String, replyModality: String? = null): String =
        envelope("clarify.respond", conversation, payload = JSONObject().put("clarify_id", clarifyId).put("response", response).apply {
            if (!replyModality.isNullOrBlank()) put("reply_modality", replyModality)
        })

    fun clarifyRemind(conversation: String, clarifyId: String): String =
        envelope("clarify.remind", conversation, payload = JSONObject().put("clarify_id", clarifyId))

    /**
     * One operationId serves as both the envelope id and the payload operation_id, so the two
     * always match. targetTurnId goes into the envelope turn_id whenever it is non-null, but into
     * the payload only when it is non-blank. An empty string therefore appears in the envelope but
     * not in the payload. conversation_generation is sent only when a generation is given.
     */
    fun cancelTurn(
        conversation: String,
        targetTurnId: String?,
        operationId: String = TurnLedger.newEventId(),
        generation: Long? = null,
    ): String = envelope(
        "turn.cancel",
        conversation,
        targetTurnId,
        operationId,
        JSONObject().put("operation_id", operationId).apply {
            if (!targetTurnId.isNullOrBlank()) put("target_turn_id", targetTurnId)
            if (generation != null) put("conversation_generation", generation)
        },
    )

    /**
     * The target turn id is written twice: once as the envelope turn_id and once as the payload
     * target_turn_id.
     */
    fun setReplyModality(conversation: String, targetTurnId: String, replyModality: String): String =
        envelope(
            "turn.reply_modality",
            conversation,
            targetTurnId,
            payload = JSONObject()
                .put("target_turn_id", targetTurnId)
                .put("reply_modality", replyModality),
        )

    /**
     * With a null or blank messageId the payload is an empty object.
     */
    fun dismissUnheard(conversation: String, messageId: String?): String =
        envelope(
            "response.unheard.dismiss",
            conversation,
            payload = JSONObject().apply {
                if (!messageId.isNullOrBlank()) put("message_id", messageId)
            },
        )

    /**
     * Only null suppresses operation_id here, so a blank string is still sent.
     */
    fun conversationSyncRequest(conversation: String, operationId: String? = null): String =
        envelope(
            "conversation.sync.request",
            conversation,
            payload = JSONObject().apply {
                if (operationId != null) put("operation_id", operationId)
            },
        )

    /**
     * The limit is clamped to between 1 and 200 before sending: 0 becomes 1, 500 becomes 200, and
     * 50 stays 50. The generated request id is returned together with the JSON.
     */
    fun conversationHistoryRequest(conversation: String, limit: Int = 100, before: String? = null): Pair<String, String> {
        val requestId = TurnLedger.newEventId()
        return requestId to envelope(
            "conversation.history.request",
            conversation,
            id = requestId,
            payload = JSONObject().put("limit", limit.coerceIn(1, 200)).apply {
                if (!before.isNullOrBlank()) put("before", before)
            },
        )
    }

    /**
     * turnId is the envelope turn id of the new conversation event, separate from the optional
     * target_turn_id in the payload. cancel_active is always written, even when it is false.
     * operationId doubles as the envelope id, as in cancelTurn.
     */
    fun newConversation(conversation: String, turnId: String, operationId: String = TurnLedger.newEventId(), cancelActive: Boolean = false, targetTurnId: String? = null, generation: Long? = null): String =
        envelope(
            "conversation.new",
            conversation,
            turnId,
            operationId,
            JSONObject().put("operation_id", operationId).put("cancel_active", cancelActive).apply {
                if (!targetTurnId.isNullOrBlank()) put("target_turn_id", targetTurnId)
                if (generation != null) put("conversation_generation", generation)
            },
        )

    /**
     * Unlike the other builders, this uses plain null checks, so blank strings are still written.
     * When all three arguments are null the payload is empty.
     */
    fun cancelOutput(conversation: String, targetTurnId: String? = null, streamId: String? = null, repeatRequestId: String? = null): String =
        envelope(
            "input.cancel_output",
            conversation,
            targetTurnId,
            payload = JSONObject().apply {
                targetTurnId?.let { put("target_turn_id", it) }
                streamId?.let { put("stream_id", it) }
                repeatRequestId?.let { put("repeat_request_id", it) }
            },
        )

    /**
     * The event id, whether supplied or freshly generated, is returned with the JSON.
     */
    fun ping(conversation: String, eventId: String = TurnLedger.newEventId()): Pair<String, String> =
        eventId to envelope("ping", conversation, id = eventId, payload = JSONObject())

    /**
     * The caller's payload object is embedded as given, with no added or filtered fields.
     */
    fun contextUpdate(conversation: String, payload: JSONObject): String =
        envelope("context.update", conversation, payload = payload)

    fun locationConfigGet(conversation: String): Pair<String, String> {
        val id = TurnLedger.newEventId()
        return id to envelope("location.config.get", conversation, id = id, payload = JSONObject())
    }

    fun locationConfigUpdate(conversation: String, home: HomeLocationSettings, makePrimary: Boolean): Pair<String, String> {
        val id = TurnLedger.newEventId()
        val homeJson = JSONObject()
            .put("label", home.label.trim())
            .put("address", home.address.trim())
            .put("city", home.city.trim())
            .put("region", home.region.trim())
            .put("postal_code", home.postalCode.trim())
            .put("country", home.country.trim())
            .put("timezone", home.timezone.trim())
        // Coordinates are written only when present, so an unset latitude or longitude leaves out
        // lat or lon rather than sending null.
        home.latitude?.let { homeJson.put("lat", it) }
        home.longitude?.let { homeJson.put("lon", it) }
        // Text fields are trimmed before sending; make_primary is always included.
        val payload = JSONObject().put("home", homeJson).put("make_primary", makePrimary)
        return id to envelope("location.config.update", conversation, id = id, payload = payload)
    }

    /**
     * result is attached only when it is non-null, and status is passed through unchanged.
     */
    fun commandResult(conversation: String, commandId: String, status: String, result: JSONObject? = null): String =
        envelope(
            "command.result",
            conversation,
            payload = JSONObject()
                .put("command_id", commandId)
                .put("status", status)
                .also { if (result != null) it.put("result", result) },
        )

    /**
     * Every field has a fallback. For example, a payload without "limits" yields maxJsonEventBytes
     * 262144 and maxAudioSeconds 120, a missing heartbeat gives 30 seconds, and missing backoff
     * values give 500 to 15000 ms with jitter on. A missing protocol becomes "AEP/1", absent id
     * strings become empty strings, and absent arrays become empty sets.
     */
    fun parseHello(event: WireEvent): ServerHello {
        val payload = event.payload
        val limits = payload.optJSONObject("limits") ?: JSONObject()
        val reconnect = payload.optJSONObject("reconnect") ?: JSONObject()
        return ServerHello(
            protocol = payload.optString("protocol", "AEP/1"),
            connectionId = payload.optString("connection_id"),
            principalId = payload.optString("principal_id"),
            deviceId = payload.optString("device_id"),
            conversation = payload.optString("conversation"),
            capabilities = payload.optJSONArray("capabilities").toStringSet(),
            limits = ServerLimits(
                maxJsonEventBytes = limits.optInt("max_json_event_bytes", 262144),
                maxTextBytes = limits.optInt("max_text_bytes", 32768),
                maxContextBytes = limits.optInt("max_context_bytes", 65536),
                maxAudioSeconds = limits.optInt("max_audio_seconds", 120),
            ),
            heartbeatSeconds = payload.optInt("heartbeat_seconds", 30),
            reconnect = ReconnectPolicy(
                safeRetryKey = reconnect.optString("safe_retry_key", "turn_id"),
                dedupeScope = reconnect.optString("dedupe_scope", "process"),
                dedupeTtlSeconds = reconnect.optInt("dedupe_ttl_seconds", 600),
                backoffMinMs = reconnect.optLong("backoff_min_ms", 500),
                backoffMaxMs = reconnect.optLong("backoff_max_ms", 15_000),
                jitter = reconnect.optBoolean("jitter", true),
            ),
            mediaOrigins = payload.optJSONArray("media_origins").toStringSet(),
        )
    }

    /**
     * Defaults to a non-retryable, non-fatal "unknown" error. request_id becomes null when it is
     * absent or blank.
     */
    fun parseError(event: WireEvent): ProtocolError = ProtocolError(
        code = event.payload.optString("code", "unknown"),
        message = event.payload.optString("message", "Unknown AEP error"),
        retryable = event.payload.optBoolean("retryable", false),
        fatal = event.payload.optBoolean("fatal", false),
        requestId = event.payload.optString("request_id").ifBlank { null },
    )

    /**
     * Every outgoing event gets "v": 1 and an id, fresh unless one is passed in. turn_id is left
     * out when it is null, while payload is always present.
     */
    private fun envelope(
        type: String,
        conversation: String,
        turnId: String? = null,
        id: String = TurnLedger.newEventId(),
        payload: JSONObject,
    ): String = JSONObject()
        .put("v", 1)
        .put("id", id)
        .put("type", type)
        .put("conversation", conversation)
        .also { if (turnId != null) it.put("turn_id", turnId) }
        .put("payload", payload)
        .toString()

    /**
     * A missing array gives an empty set. Duplicate entries collapse because the result is a set.
     */
    private fun JSONArray?.toStringSet(): Set<String> {
        if (this == null) return emptySet()
        return buildSet { for (i in 0 until length()) add(optString(i)) }
    }
}
