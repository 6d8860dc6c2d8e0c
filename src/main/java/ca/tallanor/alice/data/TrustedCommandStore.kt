/*
 * Persists one record per command ID in private shared preferences, so a command can be claimed
 * once, run, and later replayed from its stored outcome. begin reads and decodes the stored record
 * and lets TrustedCommandPolicy classify it against the action and fingerprint. On a new claim it
 * synchronously writes an in_progress record before returning Execute. complete later overwrites
 * the same key with the completed status and result. Both methods are synchronized on the store,
 * so begin's read, classify and write are not interleaved with another call on the same instance,
 * and each successful claim triggers a prune of the whole file.
 */
package ca.tallanor.alice.data

import android.content.Context
import ca.tallanor.alice.aep.TrustedCommandClaim
import ca.tallanor.alice.aep.TrustedCommandCompletionPolicy
import ca.tallanor.alice.aep.TrustedCommandPolicy
import ca.tallanor.alice.aep.TrustedCommandRecord
import ca.tallanor.alice.aep.TrustedCommandRetentionEntry
import ca.tallanor.alice.aep.TrustedCommandRetentionPolicy
import java.security.MessageDigest
import org.json.JSONObject

class TrustedCommandStore(context: Context) {
    /**
     * Using the application context means the store does not keep the caller's context alive.
     */
    private val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Only Execute tells the caller to run the command; Completed carries the stored status and
     * result so the earlier outcome can be replayed.
     */
    sealed interface BeginResult {
        data object Execute : BeginResult
        data class Completed(val status: String, val result: JSONObject?) : BeginResult
        data object InProgress : BeginResult
        data object Mismatch : BeginResult
        data object PersistenceFailed : BeginResult
    }

    @Synchronized
    fun begin(commandId: String, action: String, fingerprint: String): BeginResult {
        val key = key(commandId)
        // An unreadable store is treated as work already in flight.
        val raw = runCatching { prefs.getString(key, null) }
            .getOrElse { return BeginResult.InProgress }
        // A present but undecodable record becomes null here, while raw != null is still passed,
        // so the policy can tell a corrupt entry from an absent one.
        val record = raw?.let(::decode)
        return when (val claim = TrustedCommandPolicy.classify(record, action, fingerprint, raw != null)) {
            is TrustedCommandClaim.Completed -> {
                BeginResult.Completed(
                    claim.status,
                    claim.resultJson?.let { runCatching { JSONObject(it) }.getOrNull() },
                )
            }
            TrustedCommandClaim.InProgress -> BeginResult.InProgress
            TrustedCommandClaim.Mismatch -> BeginResult.Mismatch
            TrustedCommandClaim.New -> {
                val written = JSONObject()
                    .put("action", action)
                    .put("fingerprint", fingerprint)
                    .put("state", "in_progress")
                    .put("updated_at_unix_ms", System.currentTimeMillis())
                    .toString()
                // commit() writes synchronously and reports success, so Execute is returned only
                // once the in_progress marker is actually stored.
                if (prefs.edit().putString(key, written).commit()) {
                    // Pruning runs only after a new claim is stored, never on replays or
                    // completions.
                    prune()
                    BeginResult.Execute
                } else {
                    BeginResult.PersistenceFailed
                }
            }
        }
    }

    @Synchronized
    fun complete(
        commandId: String,
        action: String,
        fingerprint: String,
        status: String,
        result: JSONObject?,
    ): Boolean {
        // The record is written whatever state or fingerprint is currently stored under the key;
        // false means the commit failed.
        val key = key(commandId)
        val written = JSONObject()
            .put("action", action)
            .put("fingerprint", fingerprint)
            .put("state", "completed")
            .put("status", status)
            .put("result", result ?: JSONObject.NULL)
            .put("updated_at_unix_ms", System.currentTimeMillis())
            .toString()
        return prefs.edit().putString(key, written).commit()
    }

    /**
     * Yields null for unparsable JSON, an unknown state, or a missing action or fingerprint, since
     * getString throws; a blank status is stored as null.
     */
    private fun decode(raw: String): TrustedCommandRecord? = runCatching {
        val root = JSONObject(raw)
        val state = when (root.optString("state")) {
            "in_progress" -> TrustedCommandRecord.State.IN_PROGRESS
            "completed" -> TrustedCommandRecord.State.COMPLETED
            else -> return@runCatching null
        }
        TrustedCommandRecord(
            action = root.getString("action"),
            fingerprint = root.getString("fingerprint"),
            state = state,
            status = root.optString("status").takeIf { it.isNotBlank() },
            resultJson = when (val result = root.opt("result")) {
                null, JSONObject.NULL -> null
                is JSONObject -> result.toString()
                else -> JSONObject.wrap(result)?.toString()
            },
        )
    }.getOrNull()

    private fun prune() {
        // Every value in the file is considered: non-string values are skipped, and unparsable
        // strings still become entries, with a null state and timestamp 0.
        val entries = prefs.all.mapNotNull { (key, value) ->
            val raw = value as? String ?: return@mapNotNull null
            val root = runCatching { JSONObject(raw) }.getOrNull()
            val state = when (root?.optString("state")) {
                "in_progress" -> TrustedCommandRecord.State.IN_PROGRESS
                "completed" -> TrustedCommandRecord.State.COMPLETED
                else -> null
            }
            val result = root?.optJSONObject("result")
            // An unparsable record is never treated as completion-prunable.
            val completionPrunable = root?.let {
                TrustedCommandCompletionPolicy.mayPrune(
                    action = it.optString("action"),
                    status = it.optString("status"),
                    confirmed = result?.opt("confirmed") as? Boolean,
                    outcome = result?.optString("outcome"),
                    reason = result?.optString("reason"),
                )
            } ?: false
            // Completed records the completion policy does not allow to prune
            // are retained as if still in progress.
            val retentionState = if (state == TrustedCommandRecord.State.COMPLETED && !completionPrunable) {
                TrustedCommandRecord.State.IN_PROGRESS
            } else {
                state
            }
            TrustedCommandRetentionEntry(
                key = key,
                state = retentionState,
                updatedAtUnixMs = root?.optLong("updated_at_unix_ms", 0) ?: 0L,
            )
        }
        // The retention policy receives MAX_ENTRIES (256) as its limit and picks the keys to
        // remove.
        val keysToPrune = TrustedCommandRetentionPolicy.keysToPrune(entries, MAX_ENTRIES)
        if (keysToPrune.isEmpty()) return
        prefs.edit().apply { keysToPrune.forEach { remove(it) } }.commit()
    }

    companion object {
        private const val PREFS = "alice_trusted_commands_v1"
        private const val MAX_ENTRIES = 256

        fun fingerprint(action: String, parameters: JSONObject): String {
            // Action and parameter JSON are joined with the unit separator, so action "a" with
            // {"x":1} hashes the text a, separator, {"x":1}; the result is 64 lowercase hex
            // characters, and a match requires the parameters to serialize to identical text.
            val input = "$action\u001f$parameters"
            return MessageDigest.getInstance("SHA-256").digest(input.toByteArray())
                .joinToString("") { "%02x".format(it) }
        }

        /**
         * Hashing maps any command ID, however long or oddly formed, to a fixed key of "cmd_" plus
         * 64 hex characters.
         */
        private fun key(commandId: String): String =
            "cmd_" + MessageDigest.getInstance("SHA-256").digest(commandId.toByteArray())
                .joinToString("") { "%02x".format(it) }
    }
}
