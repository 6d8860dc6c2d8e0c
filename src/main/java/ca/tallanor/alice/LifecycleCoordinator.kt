package ca.tallanor.alice

import ca.tallanor.alice.aep.AliceActivity
import ca.tallanor.alice.aep.ControlKind
import ca.tallanor.alice.aep.ControlPhase
import ca.tallanor.alice.aep.InteractionPolicy
import ca.tallanor.alice.aep.LifecycleControl
import ca.tallanor.alice.aep.LifecyclePolicy
import ca.tallanor.alice.aep.SessionSignal
import ca.tallanor.alice.aep.TurnLedger
import ca.tallanor.alice.aep.VoiceRepeatState
import ca.tallanor.alice.data.RecoveredResponsePolicy
import ca.tallanor.alice.net.AepJson
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Stop and new conversation: sends the control, follows its receipts through LifecyclePolicy,
 * keeps the pending control durable in LifecycleControlStore, applies a completed reset once, and
 * applies the server's `conversation.sync`. SessionReducer never touches the control fields, so
 * they are set here.
 */
internal class LifecycleCoordinator(
    private val session: AliceSession,
) {
    fun cancelTurn() {
        val state = session.state.value
        // A local replay is not a server turn: stopping it only stops the output.
        if (state.voiceRepeat.localPlayback && state.session.currentTurnId == null) {
            session.cancelOutput()
            return
        }
        stopAndRequest(ControlKind.STOP, resetTurnId = null) { operationId, target, epoch ->
            AepJson.cancelTurn(session.currentProfile().conversation, target, operationId, epoch)
        }
    }

    fun newConversation() {
        val state = session.state.value
        val model = InteractionPolicy.derive(
            state.session,
            state.tokenPresent,
            state.pendingClarify != null,
            state.conversationResetInFlight,
        )
        if (!model.canStartNew) return
        session._state.update { it.copy(conversationResetInFlight = true) }
        val resetTurnId = TurnLedger.newTurnId()
        stopAndRequest(ControlKind.NEW_CONVERSATION, resetTurnId) { operationId, target, epoch ->
            AepJson.newConversation(
                session.currentProfile().conversation,
                resetTurnId,
                operationId,
                cancelActive = model.confirmNew,
                targetTurnId = target,
                generation = epoch,
            )
        }
    }

    /**
     * Abandons a recording and the output, records a requested control of [kind] for the current
     * turn, then sends what [message] builds from its operation id, target and epoch. A failed send
     * leaves the outcome unknown, to be checked.
     */
    private fun stopAndRequest(
        kind: ControlKind,
        resetTurnId: String?,
        message: (operationId: String, target: String?, epoch: Long?) -> String,
    ) {
        val turn = session.takeAudioTurn()
        session.launch {
            session.abandonAudioTurn(turn)
            session.cancelOutput()
            val operationId = TurnLedger.newEventId()
            val current = session.state.value.session
            val control = LifecycleControl(
                operationId = operationId,
                requestId = operationId,
                kind = kind,
                targetTurnId = current.currentTurnId,
                resetTurnId = resetTurnId,
                phase = ControlPhase.REQUESTED,
                startedAtMs = System.currentTimeMillis(),
            )
            setControl(control)
            if (!session.connection.sendJson(message(operationId, current.currentTurnId, current.conversationEpoch))) {
                setControl(control.copy(phase = ControlPhase.UNKNOWN))
            }
        }
    }

    fun checkStatus() {
        val control = session.state.value.session.control
        session.connection.sendJson(
            AepJson.conversationSyncRequest(session.currentProfile().conversation, control.operationId),
        )
    }

    /** A `lifecycle.status` receipt, or the control block of a sync. */
    fun receipt(payload: JSONObject) {
        val state = session.state.value.session
        val current = state.control
        val kind = if (payload.optString("kind") == "new_conversation") ControlKind.NEW_CONVERSATION else ControlKind.STOP
        val operationId = payload.optString("operation_id").ifBlank { null }
        val target = payload.optString("target_turn_id").ifBlank { null }
        if (!LifecyclePolicy.acceptsReceipt(current, operationId, target, state.currentTurnId, kind)) {
            session.logEvent("ignored lifecycle receipt ${operationId ?: "-"}")
            return
        }
        val incoming = current.copy(
            operationId = operationId ?: current.operationId,
            kind = kind,
            targetTurnId = target ?: current.targetTurnId,
            phase = LifecyclePolicy.phase(payload.optString("phase")),
            statusMessage = payload.optString("error").ifBlank { null },
            statusDetail = payload.optString("stage").ifBlank { null },
        )
        if (!LifecyclePolicy.acceptsPhase(current, incoming)) return
        if (payload.has("conversation_generation")) setEpoch(payload.optLong("conversation_generation"))
        setControl(incoming)
        when (incoming.phase) {
            ControlPhase.COMPLETED -> {
                if (kind == ControlKind.STOP) {
                    session.reduce(SessionSignal.TurnCancelled(incoming.targetTurnId))
                    session.ledger.discardUnaccepted()
                } else {
                    applyReset(incoming)
                }
            }
            ControlPhase.FAILED -> {
                session._state.update { it.copy(conversationResetInFlight = false) }
                session.failNonFatal("lifecycle_failed", incoming.statusMessage ?: "The server could not finish the request")
            }
            else -> Unit
        }
    }

    fun sync(payload: JSONObject) {
        val control = session.state.value.session.control
        val asked = control.pending && control.operationId != null && payload.optString("operation_id") == control.operationId
        // A sync for a pending operation that the server never saw ends it: it had no effect.
        val receipt = payload.optJSONObject("control") ?: JSONObject()
            .put("operation_id", control.operationId)
            .put("kind", if (control.kind == ControlKind.NEW_CONVERSATION) "new_conversation" else "stop")
            .put("phase", "failed")
            .put("error", "The server never received this request")
            .takeIf { asked }
        receipt?.let(::receipt)
        if (payload.has("conversation_generation")) setEpoch(payload.optLong("conversation_generation"))
        val current = session.state.value.session
        val activeTurn = payload.optString("active_turn_id").ifBlank { null }
        val busy = payload.optBoolean("busy", false)
        if (activeTurn != null && busy &&
            !LifecyclePolicy.suppressSyncedTurn(activeTurn, payload.optBoolean("turn_terminal", false), current.control, busy)
        ) {
            session.reduce(SessionSignal.TurnAccepted(activeTurn))
            session.reduce(SessionSignal.AliceState(AliceActivity.PROCESSING))
        }
        session._state.update {
            val pending = ConversationJson.clarification(payload.optJSONObject("pending_clarification"))
            it.copy(pendingClarify = pending?.let { incoming -> mergeClarificationRequest(it.pendingClarify, incoming) })
        }
        payload.optJSONObject("latest_response")?.let(::recoverResponse)
        payload.optJSONObject("presentation")?.let(session::recoverPresentation)
    }

    private fun recoverResponse(latest: JSONObject) {
        val messageId = latest.optString("message_id").ifBlank { return }
        val text = latest.optString("text")
        val decision = RecoveredResponsePolicy.decide(
            latest.optLong("completed_at_unix_ms", 0L),
            System.currentTimeMillis(),
            latest.optBoolean("needs_attention", false),
            session.responseSeen.isSeen(messageId),
            text.isNotBlank(),
        )
        session._state.update {
            it.copy(
                lastAliceText = if (decision.showExchange) text else it.lastAliceText,
                lastFinalMessageId = if (decision.showExchange) messageId else it.lastFinalMessageId,
                unheardResponsePending = it.unheardResponsePending || decision.showUnheardPrompt,
            )
        }
        if (decision.showUnheardPrompt) session.unheardMessageId = messageId
    }

    /** The local half of a completed new conversation, applied once per operation. */
    private fun applyReset(control: LifecycleControl) {
        session._state.update { it.copy(conversationResetInFlight = false) }
        val operationId = control.operationId ?: return
        val profile = session.currentProfile()
        if (session.lifecycleStore.resetApplied(profile, operationId)) return
        runCatching { session.lifecycleStore.markResetApplied(profile, operationId) }
            .onFailure { session.logEvent("reset acknowledgement not saved: ${it.message}") }
        session._state.update {
            it.copy(
                lastUserText = "",
                lastUserInputId = null,
                lastUserWasInterruption = false,
                lastAliceText = "",
                lastAliceTurnId = null,
                caption = "",
                lastFinalMessageId = null,
                voiceRepeat = VoiceRepeatState(),
                pendingClarify = null,
                unreadResponse = false,
                unreadResponseSnapshot = null,
                unheardResponsePending = false,
                conversationHistory = ConversationHistoryState(),
                conversationGeneration = it.conversationGeneration + 1,
            )
        }
        session.ledger.clear()
        session.imageIdsByTurn.clear()
        session.lastReply.clear()
        session.reduce(SessionSignal.TurnCancelled(null))
        session.thinking.conversationChanged(session.state.value.session.conversationEpoch)
        session.logEvent("new conversation applied")
        if (session.conversationVisible) session.requestConversationHistory(append = true)
    }

    /** Records [control]; the lifecycle stays busy while it is pending. */
    fun setControl(control: LifecycleControl) {
        session._state.update { it.copy(session = it.session.copy(control = control, lifecycleBusy = control.pending)) }
        runCatching { session.lifecycleStore.save(session.currentProfile(), control) }
            .onFailure { session.logEvent("control receipt not saved: ${it.message}") }
    }

    private fun setEpoch(epoch: Long) {
        session._state.update { it.copy(session = it.session.copy(conversationEpoch = epoch)) }
    }
}
