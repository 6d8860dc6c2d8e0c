package ca.tallanor.alice

import ca.tallanor.alice.data.TrustedCommandStore
import ca.tallanor.alice.media.PhoneMediaException
import ca.tallanor.alice.media.PhoneMusicPlayback
import ca.tallanor.alice.net.AepJson
import ca.tallanor.alice.sms.SmsControl
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Runs one `command.request` at most once through the trusted-command journal and answers it with
 * `command.result`: a repeated id gets the stored result, one still in progress is indeterminate,
 * and the same id with other parameters is rejected.
 */
internal class TrustedCommandRunner(
    private val session: AliceSession,
    private val commandId: String,
    private val action: String,
    private val parameters: JSONObject,
) {
    suspend fun run() {
        val fingerprint = TrustedCommandStore.fingerprint(action, parameters)
        val (status, result) = when (
            val begin = withContext(Dispatchers.IO) { session.commands.begin(commandId, action, fingerprint) }
        ) {
            TrustedCommandStore.BeginResult.Execute -> {
                val (status, result) = execute()
                withContext(Dispatchers.IO) { session.commands.complete(commandId, action, fingerprint, status, result) }
                status to result
            }
            is TrustedCommandStore.BeginResult.Completed -> begin.status to begin.result
            TrustedCommandStore.BeginResult.InProgress ->
                "indeterminate" to reason("previous_attempt_in_progress_or_interrupted")
            TrustedCommandStore.BeginResult.Mismatch -> "rejected" to reason("command_id_reused")
            TrustedCommandStore.BeginResult.PersistenceFailed -> "failed" to reason("command_journal_unavailable")
        }
        session.logEvent("command $action $commandId: $status")
        session.connection.sendJson(
            AepJson.commandResult(session.currentProfile().conversation, commandId, status, result),
        )
    }

    private suspend fun execute(): Pair<String, JSONObject> = try {
        when (action) {
            "contacts.search" -> withContext(Dispatchers.IO) {
                ContactsSearchExecution(
                    session,
                    parameters.optString("query"),
                    parameters.optInt("limit", 5),
                    parameters,
                ).run().let { it.status to it.result }
            }
            "sms.read" -> withContext(Dispatchers.IO) {
                SmsControl.read(
                    session.context,
                    parameters.optString("mode", "recent"),
                    parameters.optString("query").ifBlank { null },
                    parameters.optLong("message_id", 0L).takeIf { it > 0 },
                    parameters.optInt("since_seconds", 86_400),
                    parameters.optInt("limit", 10),
                    parameters.optString("direction"),
                ).let { it.status to it.result }
            }
            "sms.reply" -> SmsControl.reply(
                session.context,
                parameters.optString("reply_token"),
                parameters.optString("text"),
            ).let { it.status to it.result }
            "sms.send" -> SmsControl.send(
                session.context,
                parameters.optString("recipient_token"),
                parameters.optString("text"),
            ).let { it.status to it.result }
            "notification.reply" -> NotificationReplyExecution(
                parameters.optString("notification_key"),
                parameters.optString("text"),
                parameters.optString("package"),
            )().let { it.status to it.result }
            "location.get" -> location()
            "music.play" -> music()
            else -> "unsupported" to reason("unsupported_action")
        }
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (error: Throwable) {
        // A message-sending action that threw may already have gone out.
        if (action in setOf("sms.reply", "sms.send", "notification.reply")) {
            "indeterminate" to reason("command_dispatch_uncertain")
        } else {
            "failed" to reason("command_failed").put("error", error.javaClass.simpleName)
        }
    }

    private suspend fun location(): Pair<String, JSONObject> {
        val location = session.location
        if (location.permission() == "none") {
            session._state.update { it.copy(locationPermissionRequestId = it.locationPermissionRequestId + 1) }
            return "permission_required" to reason("location_permission_required")
        }
        location.refreshBlockReason(session.uiVisible)?.let { return "unavailable" to reason(it) }
        val fix = location.refresh(location.targetAccuracyForPrecision(parameters.optString("precision", "area")))
            ?: return "failed" to reason("location_unavailable")
        return "ok" to JSONObject()
            .put("fix", location.fixJson(fix))
            .put("place", location.namedPlaceJson() ?: JSONObject.NULL)
            .put("permission", location.permission())
    }

    private suspend fun music(): Pair<String, JSONObject> = try {
        val manifest = session.mediaManifests.fetch(
            parameters.optString("manifest_url"),
            session.currentProfile().serverUrl,
            session.state.value.session.hello?.mediaOrigins.orEmpty(),
        )
        PhoneMusicPlayback.play(session.context, manifest.mediaItems)
        "ok" to JSONObject().put("outcome", "music_playing").put("track_count", manifest.trackCount)
    } catch (error: PhoneMediaException) {
        "failed" to reason(error.reason)
    }

    private fun reason(reason: String): JSONObject = JSONObject().put("reason", reason)
}
