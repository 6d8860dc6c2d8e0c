// Part of the stand-in for the assistant server, which can't be had here: a conversation's turns.
package ca.tallanor.alice.stubs

import ca.tallanor.alice.stubs.AliceStandInServer.Companion.newId
import java.util.Locale
import okio.ByteString.Companion.toByteString
import org.json.JSONArray
import org.json.JSONObject

/**
 * One conversation: its history, its running turn, its latest reply, its lifecycle receipts and
 * its thinking setting. Turn traffic goes to every socket on the conversation; answers to a request
 * go to the socket that asked.
 *
 * A text reply counts and echoes the words it got; a voice turn reports the audio that arrived.
 * Text turns starting with a slash drive the server: `/cmd ACTION {json}` sends command.request and
 * answers with the command.result; `/clarify QUESTION|a|b` (`/clarify+` for multi-select) asks
 * back; `/music` sends music.play for a manifest of tones; `/busy` keeps the turn running until it
 * is stopped or superseded. Token counts in the metrics are word counts.
 */
internal class StandInConversation(private val server: AliceStandInServer, private val name: String) {
    var generation = 0L
    var sessionId = newId("ses")
    val messages = mutableListOf<JSONObject>()
    private var sequence = 0L
    private var started = System.currentTimeMillis()
    private var updated = started
    private var active: Running? = null
    private var lastTurn: String? = null
    private var latest: Reply? = null
    private val answers = mutableMapOf<String, JSONObject?>()
    private val modality = mutableMapOf<String, String>()
    private val outputs = mutableMapOf<String, String?>()
    private val controls = linkedMapOf<String, JSONObject>()
    private var thinking = false
    private var thinkingRevision = 1L

    /** The turn in progress, with the command or question it waits on. */
    private class Running(val turnId: String) {
        var command: JSONObject? = null
        var clarify: JSONObject? = null
    }

    /** The latest final reply; heard once shown live, drained or dismissed. */
    private class Reply(val turnId: String, val messageId: String, val text: String, val at: Long, var heard: Boolean)

    fun text(turnId: String, p: JSONObject) {
        val text = p.optString("text").trim()
        val turn = accept(turnId, p, text) ?: return
        modality[turn] = p.optString("reply_modality").ifEmpty { null } ?: modality[turnId] ?: "text"
        val ask = active?.clarify
        when {
            ask != null -> resolve(turn, ask, text)
            text.startsWith("/cmd ") -> {
                val spec = text.removePrefix("/cmd ").trim()
                val action = spec.substringBefore(' ')
                val parameters = runCatching { JSONObject(spec.substringAfter(' ', "{}")) }.getOrNull()
                    ?: return answer(turn, "The parameters of $action are not a JSON object.")
                command(turn, action, parameters)
            }
            text.startsWith("/clarify ") || text.startsWith("/clarify+ ") -> {
                val parts = text.substringAfter(' ').split('|').map(String::trim)
                val question = JSONObject().put("clarify_id", newId("clr")).put("question", parts[0])
                    .put("choices", JSONArray(parts.drop(1).filter(String::isNotEmpty)))
                    .put("multi_select", text.startsWith("/clarify+"))
                active?.clarify = question
                send("clarify.request", turn, question)
                send("alice.state", turn, activity("awaiting_input"))
            }
            text == "/music" -> command(turn, "music.play", JSONObject().put("manifest_url", server.newManifest()))
            text == "/busy" -> send("response.delta", turn, JSONObject().put("turn_id", turn).put("text", "Working until stopped."))
            else -> {
                val words = wordCount(text)
                val images = p.optJSONArray("image_ids").strings().joinToString("") {
                    " Image $it: ${server.image(it)?.size?.let { size -> "$size bytes" } ?: "not found"}."
                }
                answer(turn, "Heard $words word${if (words == 1) "" else "s"}: $text$images")
            }
        }
    }

    /** A finished voice input of [bytes] bytes, opened by [begin] (input.audio.begin's payload). */
    fun audio(turnId: String, begin: JSONObject, bytes: Long) {
        val seconds = bytes / (2.0 * begin.optInt("sample_rate", 16000) * begin.optInt("channels", 1))
        val heard = String.format(Locale.ROOT, "%.2f s of audio (%d bytes)", seconds, bytes)
        val turn = accept(turnId, begin, "Voice: $heard") ?: return
        send("input.transcript", turnId, JSONObject().put("turn_id", turnId).put("text", "Voice: $heard"))
        modality[turn] = modality[turnId] ?: "voice"
        val ask = active?.clarify
        if (ask != null) resolve(turn, ask, heard) else answer(turn, "Heard $heard.")
    }

    fun commandResult(p: JSONObject) {
        val running = active ?: return
        val command = running.command?.takeIf { it.optString("command_id") == p.optString("command_id") } ?: return
        answer(running.turnId, "${command.optString("action")}: ${p.optString("status")} ${p.optJSONObject("result") ?: "{}"}")
    }

    fun clarify(type: String, requestId: String, p: JSONObject, from: StandInSocket) {
        val running = active
        val ask = running?.clarify?.takeIf { it.optString("clarify_id") == p.optString("clarify_id") }
        if (running == null || ask == null) return from.error("unknown_clarification", "No such question is pending", requestId)
        when (type) {
            "clarify.play" -> speak(running.turnId, null, ask.optString("question"), null)
            "clarify.remind" -> send("clarify.request", running.turnId, ask)
            else -> {
                p.optString("reply_modality").ifEmpty { null }?.let { modality[running.turnId] = it }
                send("alice.state", running.turnId, activity("processing"))
                resolve(running.turnId, ask, p.optString("response"))
            }
        }
    }

    fun drained(streamId: String) {
        val reply = latest
        if (reply != null && outputs[streamId] == reply.messageId) reply.heard = true
    }

    fun dismissUnheard(messageId: String) {
        latest?.takeIf { messageId.isEmpty() || it.messageId == messageId }?.heard = true
    }

    fun replyModality(p: JSONObject) {
        modality[p.optString("target_turn_id")] = p.optString("reply_modality")
    }

    /** audio.repeat_last: the latest reply's audio made again, tagged with the request id. */
    fun repeat(requestId: String, messageId: String, from: StandInSocket) {
        val reply = latest?.takeIf { it.messageId == messageId }
            ?: return from.error("not_latest_reply", "Only the latest reply can be spoken again", requestId)
        speak(reply.turnId, reply.messageId, reply.text, requestId)
    }

    fun cancel(p: JSONObject) {
        val operation = p.optString("operation_id")
        val target = p.optString("target_turn_id").ifEmpty { null }
        status(operation, "stop", target, "accepted")
        active?.takeIf { target == null || it.turnId == target }?.let { stop(it, operation) }
        status(operation, "stop", target, "completed")
    }

    /** conversation.new: stops the running turn and starts a new generation with an empty history. */
    fun reset(p: JSONObject) {
        val operation = p.optString("operation_id")
        val target = p.optString("target_turn_id").ifEmpty { null }
        status(operation, "new_conversation", target, "accepted")
        active?.let { stop(it, operation) }
        generation += 1
        sessionId = newId("ses")
        messages.clear()
        latest = null
        lastTurn = null
        started = System.currentTimeMillis()
        updated = started
        status(operation, "new_conversation", target, "completed")
    }

    fun sync(requestId: String, p: JSONObject, from: StandInSocket) {
        val operation = p.optString("operation_id")
        val reply = JSONObject().put("request_id", requestId).put("conversation_generation", generation)
            .put("session_id", sessionId).put("busy", active != null).put("turn_terminal", active == null)
        if (operation.isNotEmpty()) reply.put("operation_id", operation)
        (active?.turnId ?: lastTurn)?.let { reply.put("active_turn_id", it) }
        (if (operation.isNotEmpty()) controls[operation] else controls.values.lastOrNull())?.let { reply.put("control", it) }
        active?.clarify?.let { reply.put("pending_clarification", it) }
        // The face of the last thing that happened: thinking while a turn runs, happy after a reply.
        val expression = if (active != null) "thinking" else if (latest != null) "happy" else "neutral"
        reply.put("presentation", JSONObject().put("expression", expression).put("age_ms", System.currentTimeMillis() - updated))
        latest?.let {
            reply.put(
                "latest_response",
                JSONObject().put("message_id", it.messageId).put("text", it.text)
                    .put("completed_at_unix_ms", it.at).put("needs_attention", !it.heard),
            )
        }
        from.send("conversation.sync", null, reply)
    }

    /** A page of rows older than `before` (a sequence number), newest last. */
    fun history(requestId: String, p: JSONObject, from: StandInSocket) {
        val before = p.optString("before").toLongOrNull()
        val older = messages.filter { before == null || it.getLong("sequence") < before }
        val page = older.takeLast(p.optInt("limit", 100).coerceIn(1, 200))
        val reply = JSONObject().put("request_id", requestId).put("session_id", sessionId)
            .put("messages", JSONArray(page)).put("has_more", older.size > page.size).put("metrics", metrics())
        page.firstOrNull()?.let { reply.put("before", it.getLong("sequence").toString()) }
        from.send("conversation.history", null, reply)
    }

    fun reasoning(from: StandInSocket, requestId: String?, status: String, error: String? = null) {
        from.send(
            "conversation.reasoning.state",
            null,
            JSONObject().put("connection_id", from.connectionId).put("server_epoch", server.epoch)
                .put("revision", thinkingRevision).put("conversation_generation", generation)
                .put("session_id", sessionId).put("supported", true).put("known", true)
                .put("enabled", thinking).put("effort", if (thinking) "high" else "none")
                .put("can_set", true).put("scope", "conversation").put("status", status)
                .apply {
                    if (requestId != null) put("request_id", requestId)
                    if (error != null) put("error", error)
                },
        )
    }

    fun setReasoning(requestId: String, p: JSONObject, from: StandInSocket) {
        val effort = p.optString("effort")
        val error = when {
            p.optString("expected_epoch") != server.epoch || p.optLong("expected_revision") != thinkingRevision -> "state_changed"
            active != null -> "busy"
            effort !in setOf("none", "high") -> "invalid_effort"
            else -> null
        }
        if (error == null) {
            thinking = effort != "none"
            thinkingRevision += 1
        }
        reasoning(from, requestId, if (error == null) "applied" else "rejected", error)
    }

    /** After a hello: the command still unanswered goes out again, and a reply nobody heard is flagged. */
    fun resume(to: StandInSocket) {
        active?.let { running -> running.command?.let { to.send("command.request", running.turnId, it) } }
        latest?.takeIf { !it.heard }?.let {
            to.send("response.unheard", it.turnId, JSONObject().put("message_id", it.messageId).put("text", it.text))
        }
    }

    /**
     * Accepts an input and returns the turn it answers: its own, or the running turn it targets (a
     * clarification reply or a correction). A running turn it does not target is cancelled. A turn
     * sent again after a reconnect is acknowledged again, with its answer if it has one, and gives null.
     */
    private fun accept(turnId: String, p: JSONObject, userText: String): String? {
        val target = p.optString("target_turn_id")
        val accepted = JSONObject().put("turn_id", turnId)
        p.optString("purpose").ifEmpty { null }?.let { accepted.put("purpose", it) }
        if (target.isNotEmpty()) accepted.put("target_turn_id", target)
        if (turnId in answers) {
            send("turn.accepted", turnId, accepted)
            answers[turnId]?.let {
                send("response.final", turnId, it)
                send("alice.state", turnId, activity("idle"))
            }
            return null
        }
        answers[turnId] = null
        val running = active
        val turn = if (running != null && running.turnId == target) target else turnId
        if (running != null && running.turnId != turn) stop(running, null)
        if (turn == turnId) active = Running(turnId)
        send("turn.accepted", turnId, accepted)
        add("user", userText, null, p.optJSONArray("image_ids").strings())
        lastTurn = turn
        send("alice.state", turn, activity("processing"))
        return turn
    }

    private fun command(turn: String, action: String, parameters: JSONObject) {
        val request = JSONObject().put("command_id", newId("cmd")).put("action", action).put("parameters", parameters)
        active?.command = request
        send("command.request", turn, request)
    }

    private fun resolve(turn: String, ask: JSONObject, response: String) {
        send("clarify.resolved", turn, JSONObject().put("clarify_id", ask.optString("clarify_id")).put("outcome", "answered"))
        active?.clarify = null
        val chosen = runCatching { JSONArray(response).strings().joinToString(", ") }.getOrDefault(response)
        answer(turn, "You answered \"${ask.optString("question")}\": $chosen")
    }

    private fun answer(turn: String, text: String) {
        send("response.delta", turn, JSONObject().put("turn_id", turn).put("text", text))
        val messageId = newId("msg")
        add("assistant", text, messageId, emptyList())
        val final = JSONObject().put("turn_id", turn).put("message_id", messageId).put("text", text)
        answers[turn] = final
        val voice = modality[turn] == "voice"
        val shown = send("response.final", turn, final) > 0
        latest = Reply(turn, messageId, text, System.currentTimeMillis(), shown && !voice)
        if (voice) speak(turn, messageId, text, null)
        active = null
        send("alice.state", turn, activity("idle"))
    }

    /** Reply audio: begin, the tone in 100 ms binary frames, end. */
    private fun speak(turn: String?, messageId: String?, text: String, repeatRequestId: String?) {
        val streamId = newId("out")
        outputs[streamId] = messageId
        send(
            "audio.output.begin",
            turn,
            JSONObject().put("stream_id", streamId).put("encoding", "pcm_s16le")
                .put("sample_rate", StandInTones.REPLY_RATE).put("channels", 1).put("sample_width", 2)
                .apply {
                    if (messageId != null) put("message_id", messageId)
                    if (repeatRequestId != null) put("repeat_request_id", repeatRequestId)
                },
        )
        val pcm = StandInTones.reply(text)
        val frame = StandInTones.REPLY_RATE / 10 * 2
        for (start in pcm.indices step frame) {
            val bytes = pcm.toByteString(start, minOf(frame, pcm.size - start))
            sockets().forEach { it.ws.send(bytes) }
        }
        send("audio.output.end", turn, JSONObject().put("stream_id", streamId))
    }

    private fun stop(running: Running, operation: String?) {
        running.clarify?.let {
            send("clarify.resolved", running.turnId, JSONObject().put("clarify_id", it.optString("clarify_id")).put("outcome", "cancelled"))
        }
        active = null
        send(
            "turn.cancelled",
            running.turnId,
            JSONObject().put("target_turn_id", running.turnId).apply { if (operation != null) put("operation_id", operation) },
        )
        send("alice.state", running.turnId, activity("idle"))
    }

    private fun status(operation: String, kind: String, target: String?, phase: String) {
        val status = JSONObject().put("operation_id", operation).put("kind", kind).put("phase", phase)
            .put("conversation_generation", generation).put("session_id", sessionId)
            .apply { if (target != null) put("target_turn_id", target) }
        controls[operation] = status
        send("lifecycle.status", target, status)
    }

    private fun add(role: String, content: String, platformMessageId: String?, imageIds: List<String>) {
        updated = System.currentTimeMillis()
        sequence += 1
        messages += JSONObject().put("id", "row_$sequence").put("role", role).put("content", content)
            .put("sequence", sequence).put("timestamp_unix_ms", updated).apply {
                if (platformMessageId != null) put("platform_message_id", platformMessageId)
                if (imageIds.isNotEmpty()) put("attachments", JSONArray(imageIds.map { JSONObject().put("image_id", it) }))
            }
    }

    private fun metrics(): JSONObject {
        fun words(role: String) = messages.filter { it.getString("role") == role }
            .sumOf { row -> wordCount(row.getString("content")).toLong() }
        val input = words("user")
        val output = words("assistant")
        return JSONObject().put("context_used", input + output).put("context_capacity", CONTEXT_CAPACITY)
            .put("context_percent", (input + output) * 100.0 / CONTEXT_CAPACITY)
            .put("input_tokens", input).put("output_tokens", output).put("total_tokens", input + output)
            .put("message_count", messages.size).put("user_turns", messages.count { it.getString("role") == "user" })
            .put("started_unix_ms", started).put("updated_unix_ms", updated)
    }

    private fun activity(activity: String) = JSONObject().put("activity", activity)

    private fun sockets() = server.sockets.filter { it.conversation == name }

    /** Sends to every socket on this conversation; returns how many took it. */
    private fun send(type: String, turnId: String?, payload: JSONObject): Int = sockets().count { it.send(type, turnId, payload) }

    private fun wordCount(text: String) = text.split(Regex("\\s+")).count(String::isNotEmpty)

    private fun JSONArray?.strings(): List<String> = if (this == null) emptyList() else List(length()) { getString(it) }

    private companion object {
        const val CONTEXT_CAPACITY = 128_000L
    }
}
