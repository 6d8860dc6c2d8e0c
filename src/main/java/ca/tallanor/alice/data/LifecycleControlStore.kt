/*
 * Persists at most one pending lifecycle control and one applied reset id per profile in private
 * shared preferences. save writes the control as JSON only while it is pending and has an
 * operation id, and otherwise deletes the entry. load rebuilds the entry as a control in UNKNOWN
 * phase flagged as restarted and awaiting sync. resetApplied and markResetApplied track the last
 * acknowledged reset operation under a separate applied key.
 */
package ca.tallanor.alice.data

import android.content.Context

import ca.tallanor.alice.aep.ControlKind
import ca.tallanor.alice.aep.ControlPhase
import ca.tallanor.alice.aep.LifecycleControl

import java.security.MessageDigest

import org.json.JSONObject

/**
 * Durable registry for pending lifecycle controls. Preference keys contain no plain profile
 * values; a SHA-256 digest of server, device and conversation identifies the selected conversation.
 */
class LifecycleControlStore(context: Context) {
    private val preferences = context.getSharedPreferences("alice-lifecycle-v1", Context.MODE_PRIVATE)

    /**
     * Produces 64 lowercase hex characters; the newline separators keep server "a" with device
     * "bc" from hashing the same as server "ab" with device "c".
     */
    fun key(profile: AliceProfile): String =
        MessageDigest.getInstance("SHA-256")
            .digest("${profile.serverUrl}\n${profile.deviceId}\n${profile.conversation}".toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }

    fun load(profile: AliceProfile): LifecycleControl? {
        val key = "pending.${key(profile)}"
        // No entry means nothing is pending for this conversation.
        val raw = preferences.getString(key, null) ?: return null
        return try {
            val value = JSONObject(raw)
            // Phase is not stored, so every restored control starts as UNKNOWN until synchronised.
            LifecycleControl(
                operationId = value.getString("id"),
                requestId = value.optString("request").takeIf(String::isNotBlank),
                kind = ControlKind.valueOf(value.getString("kind")),
                targetTurnId = value.optString("target").takeIf(String::isNotBlank),
                resetTurnId = value.optString("reset").takeIf(String::isNotBlank),
                phase = ControlPhase.UNKNOWN,
                startedAtMs = value.optLong("started", 0L),
                statusMessage = "app_restarted",
                statusDetail = "awaiting_sync",
            )
        } catch (_: Exception) {
            // An entry that cannot be parsed, including an unknown kind name, still returns a
            // control rather than null, so callers know something was pending.
            LifecycleControl(
                phase = ControlPhase.UNKNOWN,
                statusMessage = "receipt_unreadable",
                statusDetail = "awaiting_sync",
            )
        }
    }

    fun save(profile: AliceProfile, control: LifecycleControl) {
        val editor = preferences.edit()
        val key = "pending.${key(profile)}"
        // Saving a settled control, or one without an operation id, erases the entry instead of
        // storing it.
        if (control.pending && control.operationId != null) {
            editor.putString(
                key,
                JSONObject()
                    .put("id", control.operationId)
                    .put("request", control.requestId ?: "")
                    .put("kind", control.kind.name)
                    .put("target", control.targetTurnId ?: "")
                    .put("reset", control.resetTurnId ?: "")
                    .put("started", control.startedAtMs)
                    .toString(),
            )
        } else {
            editor.remove(key)
        }
        // The write must reach storage before returning, so a failure throws instead of losing the
        // receipt.
        if (!editor.commit()) throw IllegalStateException("Could not preserve Alice control receipt")
    }

    /**
     * True only when the stored applied id equals operationId; no record gives false.
     */
    fun resetApplied(profile: AliceProfile, operationId: String): Boolean =
        preferences.getString("applied.${key(profile)}", null) == operationId

    fun markResetApplied(profile: AliceProfile, operationId: String) {
        // Overwrites any earlier id, so only the latest applied reset per conversation is
        // remembered.
        if (!preferences.edit().putString("applied.${key(profile)}", operationId).commit()) {
            throw IllegalStateException("Could not preserve conversation reset acknowledgement")
        }
    }
}
