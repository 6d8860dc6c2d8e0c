// Part of the stand-in for the assistant server, which can't be had here: one AEP/1 WebSocket.
package ca.tallanor.alice.stubs

import ca.tallanor.alice.stubs.AliceStandInServer.Companion.CAPABILITIES
import ca.tallanor.alice.stubs.AliceStandInServer.Companion.newId
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONArray
import org.json.JSONObject

/**
 * The server side of one app connection: answers its hello, pings, context, location and reasoning
 * requests itself, keeps its open audio input, and hands turns and the rest to the conversation the
 * hello named.
 */
internal class StandInSocket(
    private val server: AliceStandInServer,
    private val deviceId: String,
) : WebSocketListener() {
    lateinit var ws: WebSocket
    val connectionId = newId("conn")

    /** Set by client.hello; until then the socket gets no conversation traffic. */
    var conversation: String? = null

    private var input: JSONObject? = null
    private var inputTurn = ""
    private var inputBytes = 0L

    override fun onOpen(webSocket: WebSocket, response: Response) {
        synchronized(server.lock) {
            ws = webSocket
            server.sockets += this
        }
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        synchronized(server.lock) {
            val event = runCatching { JSONObject(text) }.getOrNull()
            if (event == null) error("invalid_json", "Not a JSON object", null) else handle(event)
        }
    }

    override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
        synchronized(server.lock) { if (input != null) inputBytes += bytes.size }
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        webSocket.close(1000, null)
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = gone()

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone()

    private fun gone() {
        synchronized(server.lock) { server.sockets -= this }
    }

    fun send(type: String, turnId: String?, payload: JSONObject) =
        !server.silent && ws.send(server.envelope(type, conversation.orEmpty(), turnId, payload))

    fun error(code: String, message: String, requestId: String?) {
        send(
            "error",
            null,
            JSONObject().put("code", code).put("message", message).put("retryable", false).put("fatal", false)
                .apply { if (!requestId.isNullOrEmpty()) put("request_id", requestId) },
        )
    }

    private fun handle(event: JSONObject) {
        server.receivedLog += event
        val type = event.optString("type")
        val id = event.optString("id")
        val turnId = event.optString("turn_id")
        val payload = event.optJSONObject("payload") ?: JSONObject()
        if (type == "client.hello") return hello(event)
        val talk = conversation?.let(server::conversation) ?: return error("hello_required", "Send client.hello first", id)
        if (type in setOf("input.text", "input.audio.begin") && turnId.isEmpty()) {
            return error("turn_id_required", "$type needs a turn_id", id)
        }
        when (type) {
            "ping" -> send("pong", null, JSONObject().put("request_id", id))
            "input.text" -> talk.text(turnId, payload)
            "input.audio.begin" -> {
                input = payload
                inputTurn = turnId
                inputBytes = 0
            }
            "input.audio.end" -> input?.takeIf { it.optString("stream_id") == payload.optString("stream_id") }?.let {
                input = null
                talk.audio(inputTurn, it, inputBytes)
            }
            "input.audio.cancel" -> if (input?.optString("stream_id") == payload.optString("stream_id")) input = null
            "audio.output.drained" -> talk.drained(payload.optString("stream_id"))
            "audio.repeat_last" -> talk.repeat(id, payload.optString("message_id"), this)
            "clarify.play", "clarify.remind", "clarify.respond" -> talk.clarify(type, id, payload, this)
            "turn.cancel" -> talk.cancel(payload)
            "turn.reply_modality" -> talk.replyModality(payload)
            "conversation.new" -> talk.reset(payload)
            "conversation.sync.request" -> talk.sync(id, payload, this)
            "conversation.history.request" -> talk.history(id, payload, this)
            "response.unheard.dismiss" -> talk.dismissUnheard(payload.optString("message_id"))
            // Kept in the received log, where lastContext reads it.
            "context.update" -> Unit
            "location.config.get" -> location(id, null)
            "location.config.update" -> {
                val home = payload.optJSONObject("home") ?: return error("invalid_home", "location.config.update needs a home", id)
                server.home = home
                if (payload.optBoolean("make_primary")) server.primaryDevice = deviceId
                location(id, true)
            }
            "command.result" -> talk.commandResult(payload)
            "conversation.reasoning.get" -> talk.reasoning(this, id, "snapshot")
            "conversation.reasoning.set" -> talk.setReasoning(id, payload, this)
            // Reply audio goes out whole as soon as it is made, so there is nothing left to stop.
            "input.cancel_output" -> Unit
            else -> error("unsupported_type", "The stand-in does not handle $type", id)
        }
    }

    private fun hello(event: JSONObject) {
        if (!server.answerHello) return
        val name = event.optString("conversation").ifBlank { "primary" }
        conversation = name
        val talk = server.conversation(name)
        send(
            "server.hello",
            null,
            JSONObject().put("request_id", event.optString("id")).put("protocol", "AEP/1")
                .put("connection_id", connectionId).put("principal_id", server.principalId)
                .put("device_id", deviceId).put("conversation", name)
                .put("session_id", talk.sessionId).put("conversation_generation", talk.generation)
                .put("capabilities", JSONArray(CAPABILITIES)).put("reasoning_control_version", 1)
                .put(
                    "limits",
                    JSONObject().put("max_json_event_bytes", 262144).put("max_text_bytes", 32768)
                        .put("max_context_bytes", 65536).put("max_audio_seconds", 120),
                )
                .put("heartbeat_seconds", 30)
                .put(
                    "reconnect",
                    JSONObject().put("safe_retry_key", "turn_id").put("dedupe_scope", "conversation")
                        .put("dedupe_ttl_seconds", 600).put("backoff_min_ms", 250).put("backoff_max_ms", 2000)
                        .put("jitter", true),
                ),
        )
        talk.resume(this)
    }

    private fun location(requestId: String, saved: Boolean?) = send(
        "location.config",
        null,
        JSONObject().put("request_id", requestId).put("home", server.home)
            .put("is_primary_device", server.primaryDevice == deviceId)
            .put("primary_device_configured", server.primaryDevice != null)
            .apply { if (saved != null) put("saved", saved) },
    )
}
