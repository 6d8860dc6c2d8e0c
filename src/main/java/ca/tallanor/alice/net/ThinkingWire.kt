/*
 * Converts conversation reasoning-control traffic between typed commands or packets and JSON.
 * supported enables the feature only when the capability is present and the hello reports version
 * 1. encode wraps a command in a version-1 envelope. parse checks an incoming payload field by
 * field and returns null on the first missing, mistyped or inconsistent value, so callers never
 * see a partial ThinkingPacket.
 */
package ca.tallanor.alice.net

import ca.tallanor.alice.aep.ThinkingCommand
import ca.tallanor.alice.aep.ThinkingPacket
import ca.tallanor.alice.aep.ThinkingSnapshot
import org.json.JSONObject

internal object ThinkingWire {
    /**
     * The version must be exactly 1 as an Int or Long, so a Double 1.0 or the string "1" fails.
     */
    fun supported(hello: JSONObject, capabilities: Set<String>) =
        "conversation.reasoning" in capabilities &&
            hello.opt("reasoning_control_version").let { it is Int && it == 1 || it is Long && it == 1L }

    fun encode(conversation: String, command: ThinkingCommand): String {
        val payload = JSONObject()
        val type = when (command) {
            is ThinkingCommand.Get -> "conversation.reasoning.get"
            is ThinkingCommand.Set -> {
                // A Set command needs effort "none" or "high", a non-blank epoch and a positive
                // revision, or require throws IllegalArgumentException.
                require(command.effort in setOf("none", "high") && command.epoch.isNotBlank() && command.revision > 0)
                payload.put("effort", command.effort).put("expected_epoch", command.epoch)
                    .put("expected_revision", command.revision)
                "conversation.reasoning.set"
            }
        }
        // A Get command sends an empty payload object.
        return JSONObject().put("v", 1).put("id", command.id).put("type", type)
            .put("conversation", conversation).put("payload", payload).toString()
    }

    fun parse(payload: JSONObject): ThinkingPacket? {
        fun string(field: String): String? =
            (payload.opt(field) as? String)?.takeIf { it.isNotBlank() }
        fun boolean(field: String): Boolean? = payload.opt(field) as? Boolean
        // Accepts Long or Int values, so fractional numbers and numeric strings give null.
        fun integer(field: String): Long? = (payload.opt(field) as? Long)
            ?: (payload.opt(field) as? Int)?.toLong()
        // The four keys must be present even when their value is JSON null.
        if (!payload.has("known") || !payload.has("enabled") || !payload.has("effort")
            || !payload.has("session_id")
        ) return null
        val known = boolean("known") ?: return null
        val enabled = boolean("enabled")
        val effort = string("effort")
        // When known is false, enabled and effort must both be explicit nulls.
        if (!known && (!payload.isNull("enabled") || !payload.isNull("effort"))) return null
        val session = string("session_id")
        // A non-null session_id must be a non-blank string, so only an explicit null gives a null
        // session.
        if (!payload.isNull("session_id") && session == null) return null
        val epoch = string("server_epoch") ?: return null
        val revision = integer("revision") ?: return null
        val generation = integer("conversation_generation") ?: return null
        val snapshot = ThinkingSnapshot(
            epoch, revision, generation, session,
            boolean("supported") ?: return null, known, enabled, effort,
            boolean("can_set") ?: return null, string("scope") ?: return null,
        )
        if (!snapshot.valid()) return null
        val status = string("status") ?: return null
        if (status !in setOf("snapshot", "applied", "rejected")) return null
        val requestId = string("request_id")
        // Applied and rejected replies need a request id, while a snapshot may omit it.
        if (status != "snapshot" && requestId == null) return null
        return ThinkingPacket(
            string("connection_id") ?: return null, snapshot, requestId, status, string("error"),
        )
    }
}
