/*
 * Keeps one AliceAppState flow and one image-draft flow current for the UI while it drives a
 * socket session with the assistant server. That session covers connecting, a hello handshake with
 * a 10-second watcher, heartbeat pings, and delayed reconnects from a backoff that the server's
 * hello configures. Server text frames are parsed once and handed by type to handlers, which
 * either pass SessionSignal values through SessionReducer or copy fields into state; binary frames
 * are reply audio. Outgoing turns are tracked in the TurnLedger, and when a connection drops,
 * turns not yet accepted are marked uncertain so onHello can send them again. Reply playback is
 * guarded by playbackGeneration: every start or stop bumps it, so late callbacks from an older
 * player do nothing. start() must run before any connect, and several sends only go out while the
 * session is READY.
 */
package ca.tallanor.alice

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.SystemClock
import ca.tallanor.alice.aep.AgentWorkState
import ca.tallanor.alice.aep.AliceActivity
import ca.tallanor.alice.aep.AudioOutputState
import ca.tallanor.alice.aep.AudioStreamPolicy
import ca.tallanor.alice.aep.ConnectionState
import ca.tallanor.alice.aep.InputPurpose
import ca.tallanor.alice.aep.InteractionPolicy
import ca.tallanor.alice.aep.ProtocolError
import ca.tallanor.alice.aep.ReconnectBackoff
import ca.tallanor.alice.aep.ServerHello
import ca.tallanor.alice.aep.ServerLimits
import ca.tallanor.alice.aep.SessionReducer
import ca.tallanor.alice.aep.SessionSignal
import ca.tallanor.alice.aep.ThinkingControl
import ca.tallanor.alice.aep.ThinkingPolicy
import ca.tallanor.alice.aep.TurnKind
import ca.tallanor.alice.aep.TurnLedger
import ca.tallanor.alice.aep.VoiceRepeatMode
import ca.tallanor.alice.aep.VoiceRepeatPolicy
import ca.tallanor.alice.audio.AudioCaptureController
import ca.tallanor.alice.audio.LastReplyAudioCache
import ca.tallanor.alice.audio.ReplyAudioKey
import ca.tallanor.alice.audio.ReplyAudioPlayer
import ca.tallanor.alice.audio.ReplyPcmFormat
import ca.tallanor.alice.contacts.ContactControl
import ca.tallanor.alice.data.AliceProfile
import ca.tallanor.alice.data.HomeLocationSettings
import ca.tallanor.alice.data.LifecycleControlStore
import ca.tallanor.alice.data.ProfileStore
import ca.tallanor.alice.data.ResponseSeenStore
import ca.tallanor.alice.data.TrustedCommandStore
import ca.tallanor.alice.location.PhoneLocationContext
import ca.tallanor.alice.media.PhoneMediaManifestClient
import ca.tallanor.alice.media.PhoneMusicDucking
import ca.tallanor.alice.net.AepConnection
import ca.tallanor.alice.net.AepJson
import ca.tallanor.alice.net.AliceImages
import ca.tallanor.alice.net.DiagnosticsLog
import ca.tallanor.alice.net.ImageDraft
import ca.tallanor.alice.net.ImageDraftPhase
import ca.tallanor.alice.net.PairingClient
import ca.tallanor.alice.net.PairingResult
import ca.tallanor.alice.net.ThinkingWire
import ca.tallanor.alice.net.WireEvent
import ca.tallanor.alice.sms.SmsControl
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import org.json.JSONObject

/**
 * captureHomeCoordinates rejects any fix whose reported accuracy is above this many metres, so an
 * 80 m fix is kept and a 120 m fix gives the error "No location fix within 100 m".
 */
private const val HOME_CAPTURE_MAX_ACCURACY_M = 100f
/**
 * recoverPresentation subtracts a sync's age_ms from this value, so an expression that is 45_000
 * ms old is shown for the remaining 15_000 ms.
 */
private const val PRESENTATION_EXPRESSION_TTL_MS = 60_000L

/**
 * The phone's one session with the assistant server. It joins the connection, the turn ledger,
 * the state reducer, voice capture and reply playback, thinking control, lifecycle controls,
 * pairing, images, location context and the commands the server runs on the phone. State changes
 * run on the main thread; socket callbacks are posted there, and blocking work goes to
 * Dispatchers.IO.
 */
class AliceSession(
    internal val context: Context,
    internal val profileStore: ProfileStore,
    httpClient: OkHttpClient,
) {
    /** The microphone turn being recorded. */
    internal data class AudioTurn(
        val turnId: String,
        val streamId: String,
        val purpose: InputPurpose,
        val targetTurnId: String?,
        val imageDraft: ImageDraft?,
    )

    /** The reply stream being played, or the message a local replay plays. */
    private data class ActiveOutput(
        val streamId: String?,
        val turnId: String?,
        val messageId: String?,
        val capture: LastReplyAudioCache.Capture?,
        var playing: Boolean = false,
    )

    /**
     * SupervisorJob keeps one failed child from cancelling its siblings. Main.immediate runs a
     * launch that starts on the main thread at once, up to its first suspension.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Internal so that helper classes such as HandshakeTimeoutWatcher can read it. Every change
     * goes through update with copy, so concurrent changes to different fields do not overwrite
     * each other.
     */
    internal val _state = MutableStateFlow(AliceAppState())
    val state: StateFlow<AliceAppState> = _state.asStateFlow()
    /**
     * Separate from the app state. Its source uri identifies which attachment an upload result or
     * a restore belongs to.
     */
    private val _imageDraft = MutableStateFlow<ImageDraft?>(null)
    val imageDraft: StateFlow<ImageDraft?> = _imageDraft.asStateFlow()

    /**
     * SocketListener posts every callback back onto scope, so all handlers below run on the main
     * thread.
     */
    internal val connection = AepConnection(httpClient, SocketListener())
    /**
     * Maps a turn id to the uploaded image id sent with it, so a resent turn carries the same
     * image. AudioReplaySender reads it on Dispatchers.IO, so it is a concurrent map.
     */
    internal val imageIdsByTurn = ConcurrentHashMap<String, String>()
    /**
     * Holds the most recent reply's PCM, keyed by conversation and message id, for local replay.
     */
    internal val lastReply = LastReplyAudioCache(File(context.cacheDir, "alice-reply-audio"))
    /**
     * When the ledger evicts a turn, its cached recording is deleted and its image mapping is
     * dropped. runCatching swallows a failed delete instead of throwing into the ledger.
     */
    internal val ledger = TurnLedger(onEvicted = { turn ->
        turn.cachedAudioPath?.let { runCatching { File(it).delete() } }
        imageIdsByTurn.remove(turn.id)
    })
    /**
     * send encodes with the conversation current at send time, and not the one at construction.
     * onState mirrors the thinking state into _state, and onError logs only non-null messages.
     */
    internal val thinking = ThinkingControl(
        ElapsedRealtimeSource,
        EventIdSource(TurnLedger),
        send = { connection.sendJson(ThinkingWire.encode(currentProfile().conversation, it)) },
        onState = { thinking -> _state.update { it.copy(thinking = thinking) } },
        onError = { it?.let(::logEvent) },
    )
    internal val lifecycleStore = LifecycleControlStore(context)
    internal val commands = TrustedCommandStore(context)
    internal val responseSeen = ResponseSeenStore(context)
    /**
     * Each location callback launches a DeviceContextUpdate on scope, which calls
     * sendDeviceContext on the main thread.
     */
    internal val location = PhoneLocationContext(context) { scope.launch { DeviceContextUpdate(this@AliceSession).execute() } }
    internal val mediaManifests = PhoneMediaManifestClient(httpClient)
    /**
     * onChunk is sendCaptureChunk and runs on the capture thread. A chunk that returns false ends
     * the recording. Capture errors are posted to scope and run as CaptureFailed.
     */
    internal val capture = AudioCaptureController(
        context,
        scope,
        onChunk = ::sendCaptureChunk,
        onRecordingStateChanged = PhoneMusicDucking::setRecording,
        onError = { message -> scope.launch { CaptureFailed(this@AliceSession, message).run() } },
    )
    /**
     * Receives lifecycle.status and conversation.sync frames and handles cancelTurn,
     * newConversation and checkStatus.
     */
    private val lifecycle = LifecycleCoordinator(this)
    private val backoff = ReconnectBackoff()
    private val pairing = PairingClient(httpClient)
    private val images = AliceImages(context, httpClient)
    private val player = ReplyAudioPlayer()
    private val diagnosticsLog = DiagnosticsLog()

    /**
     * Set once by start(). connectNow and scheduleReconnect do nothing while it is false.
     */
    internal var active = false
    /**
     * Set before a close this class starts. onDropped reads it to end the session without
     * scheduling a reconnect. connectNow clears it again.
     */
    @Volatile internal var intentionalClose = false
    /**
     * Each player start and stopOutput increments it. Drain and failure callbacks and the replay
     * loop compare their captured value against it. For example, stream A plays as 5 and
     * stopOutput makes it 6; stream B then starts as 7, and a late drain for 5 is ignored.
     */
    @Volatile internal var playbackGeneration = 0L
    /**
     * Non-null only between a successful beginTalk and the takeAudioTurn that ends, cancels or
     * drops that recording.
     */
    internal var currentAudioTurn: AudioTurn? = null
    /**
     * Whether the app UI is shown. It is part of the device context and decides whether a final
     * reply counts as seen.
     */
    internal var uiVisible = false
    /**
     * While true, each hello and each final reply refreshes the newest history rows.
     */
    internal var conversationVisible = false
    /**
     * Message id from the last response.unheard frame. It is sent back with dismissUnheard once
     * the exchange is seen.
     */
    internal var unheardMessageId: String? = null
    private var exchangeVisible = false
    /**
     * Reply modality that resent text turns use. sendText, setActiveReplyModality and
     * sendClarifyResponse update it.
     */
    private var activeReplyModality = "voice"
    private var output: ActiveOutput? = null
    /**
     * Id and elapsed-realtime send time of the newest heartbeat ping. Only a pong with that id
     * produces a measurement.
     */
    private var lastPing: Pair<String, Long>? = null
    /**
     * Request id of the history page in flight, and whether it is an older page. While it is
     * non-null, no other history request is sent.
     */
    private var historyRequest: Pair<String, Boolean>? = null
    /**
     * Outstanding location.config get and save request ids. onError and onLocationConfig use them
     * to claim replies.
     */
    private var locationGetId: String? = null
    private var locationSaveId: String? = null
    /**
     * Each job is kept so that starting the same work again, or dropping the connection, can
     * cancel the previous run.
     */
    private var reconnectJob: Job? = null
    private var handshakeJob: Job? = null
    private var heartbeatJob: Job? = null
    private var talkLimitJob: Job? = null
    private var pairingJob: Job? = null
    private var imageJob: Job? = null

    // ---- Core ----

    internal fun currentProfile(): AliceProfile = _state.value.profile

    internal fun logEvent(message: String) {
        // The whole log snapshot is copied into state on every event, so the UI sees the
        // diagnostics list update.
        diagnosticsLog.add(message)
        _state.update { it.copy(diagnostics = diagnosticsLog.snapshot()) }
    }

    internal fun failNonFatal(code: String, message: String) {
        // Logs the error with its code, then gives it to the reducer as an ErrorReceived signal,
        // so it is reported without closing the connection.
        logEvent("$code: $message")
        reduce(SessionSignal.ErrorReceived(ProtocolError(code, message)))
    }

    internal fun reduce(signal: SessionSignal) {
        // Every session signal passes through the reducer here, and the result replaces only the
        // session part of the app state.
        _state.update { it.copy(session = SessionReducer.reduce(it.session, signal)) }
    }

    /**
     * Lets helper classes start work on this session's scope, so it shares the scope's thread and
     * lifetime.
     */
    internal fun launch(block: suspend CoroutineScope.() -> Unit): Job = scope.launch(block = block)

    private fun loadProfile() {
        // Only whether a non-blank token exists goes into state; the token itself stays in the
        // store.
        val (profile, token) = profileStore.load()
        _state.update { it.copy(profile = profile, tokenPresent = !token.isNullOrBlank()) }
    }

    private fun conversation(): String = currentProfile().conversation

    /**
     * Falls back to a default ServerLimits until a hello has arrived.
     */
    private fun limits(): ServerLimits = _state.value.session.hello?.limits ?: ServerLimits()

    private fun ready(): Boolean = _state.value.session.connection == ConnectionState.READY

    // ---- Start and connection ----

    fun start() {
        // Repeated calls return here, so the loop below is started only once.
        if (active) return
        active = true
        loadProfile()
        // When paired, a stored lifecycle control for this profile is restored and lifecycleBusy
        // is set before connecting.
        if (_state.value.tokenPresent) {
            lifecycleStore.load(currentProfile())?.let { control ->
                _state.update { it.copy(session = it.session.copy(control = control, lifecycleBusy = true)) }
            }
        }
        connectNow()
        // Once a second, this ticks the thinking control and copies the socket send-queue size and
        // the player's queued bytes into state, for the life of scope.
        scope.launch {
            while (true) {
                delay(1_000L)
                thinking.tick()
                _state.update { it.copy(queueBytes = connection.queueSizeBytes(), playbackQueueBytes = player.queuedBytes()) }
            }
        }
    }

    internal fun connectNow() {
        // Cancels any pending delayed reconnect first, so a manual connect and a scheduled one do
        // not both run.
        reconnectJob?.cancel()
        // Reads the profile and token from the store, not from state, so a token that was just
        // saved is used.
        val (profile, token) = profileStore.load()
        if (!active || token.isNullOrBlank()) return
        intentionalClose = false
        reduce(SessionSignal.ConnectRequested)
        // A local connect failure is reported as invalid_server_url through ConnectionFailed, and
        // no reconnect is scheduled for it.
        connection.connect(profile, token).onFailure { error ->
            logEvent("connection refused locally: ${error.message}")
            reduce(SessionSignal.ConnectionFailed(ProtocolError("invalid_server_url", error.message ?: "Invalid server URL")))
        }
    }

    fun reconnectNow() {
        // Resets the backoff, so a later failure starts again from its first delay.
        backoff.reset()
        // intentionalClose is set before the close, and dropConnection clears this connection's
        // work before connectNow starts a new one.
        intentionalClose = true
        connection.close(1000, "reconnect")
        dropConnection()
        connectNow()
    }

    internal fun scheduleReconnect(reason: String) {
        logEvent("connection lost: $reason")
        dropConnection()
        // With no active session or no token, the loss is reported with ConnectionLost(false) and
        // no retry is scheduled.
        if (!active || !_state.value.tokenPresent) {
            reduce(SessionSignal.ConnectionLost(false))
            return
        }
        reduce(SessionSignal.ConnectionLost(true))
        // The delay comes from the backoff, which onHello configures and resets after each
        // successful handshake.
        val delayMs = backoff.nextDelayMs()
        reconnectJob?.cancel()
        reconnectJob = scope.launch {
            delay(delayMs)
            connectNow()
        }
    }

    /** What every lost or replaced connection ends: its timers, output, recording and reads. */
    private fun dropConnection() {
        // Stops the handshake watcher and the heartbeat, so neither fires against the next
        // connection.
        handshakeJob?.cancel()
        heartbeatJob?.cancel()
        // stopOutput bumps playbackGeneration, so a drain or failure callback still pending from
        // this connection's player is ignored.
        stopOutput()
        // A recording in progress is cancelled in the background, and its turn is removed from the
        // ledger. Its image draft is restored if the same attachment is still shown.
        val turn = takeAudioTurn()
        if (turn != null) {
            scope.launch { runCatching { capture.cancel(true) } }
            ledger.remove(turn.turnId)
            restoreDraft(turn.imageDraft)
        }
        // Turns the server has not yet accepted are marked uncertain, so resendUncertainTurns
        // sends them again after the next hello.
        ledger.unaccepted().forEach { ledger.markUncertain(it.id) }
        thinking.disconnected()
        // Clears the pending history request and both loading flags, so history can be requested
        // again after reconnecting.
        historyRequest = null
        _state.update { it.copy(conversationHistory = it.conversationHistory.copy(loading = false, loadingOlder = false)) }
    }

    private inner class SocketListener : AepConnection.Listener {
        /**
         * Each callback only launches its handler on scope, because the handlers read and write
         * plain fields of this class.
         */
        override fun onSocketOpen() {
            scope.launch { onOpen() }
        }

        override fun onText(text: String) {
            scope.launch { onServerText(text) }
        }

        override fun onBinary(bytes: ByteArray) {
            scope.launch { onReplyAudio(bytes) }
        }

        override fun onClosing(code: Int, reason: String) {
            scope.launch { onDropped("closed $code $reason", refused = false) }
        }

        override fun onFailure(message: String, throwable: Throwable?) {
            // An HTTP 401 or 403 failure counts as refused. Any other failure goes to the
            // reconnect path.
            scope.launch { onDropped(message, refused = message.startsWith("HTTP 401") || message.startsWith("HTTP 403")) }
        }
    }

    private fun onOpen() {
        // Sends client.hello with this client's capability set and starts the watcher, which
        // reconnects if the session is still handshaking 10 seconds later.
        reduce(SessionSignal.SocketOpened)
        val profile = currentProfile()
        connection.sendJson(AepJson.clientHello(profile.conversation, profile.deviceId, BuildConfig.VERSION_NAME, CAPABILITIES))
        handshakeJob?.cancel()
        handshakeJob = scope.launch { HandshakeTimeoutWatcher(this@AliceSession).execute() }
    }

    private fun onDropped(reason: String, refused: Boolean) {
        // Cancels the socket first, then takes one of three paths: an intentional close ends
        // without a retry, a refusal fails without a retry, and anything else schedules a
        // reconnect.
        connection.cancel()
        if (intentionalClose) {
            dropConnection()
            reduce(SessionSignal.ConnectionLost(false))
        } else if (refused) {
            // A refused token is not retried: the person re-pairs or reconnects by hand.
            logEvent("server refused the connection: $reason")
            dropConnection()
            reduce(SessionSignal.ConnectionFailed(ProtocolError("unauthorized", reason)))
        } else {
            scheduleReconnect(reason)
        }
    }

    private fun onHello(event: WireEvent) {
        val hello = AepJson.parseHello(event)
        // Cancels the handshake watcher before anything else, so a late timeout cannot tear down a
        // connection that has just completed.
        handshakeJob?.cancel()
        // Takes the server's reconnect settings for the backoff and resets it, so the next drop
        // starts from the first delay.
        backoff.configure(hello.reconnect)
        backoff.reset()
        reduce(SessionSignal.HandshakeComplete(hello))
        logEvent("connected ${hello.connectionId}")
        thinking.connected(hello.connectionId, ThinkingWire.supported(event.payload, hello.capabilities))
        heartbeatJob?.cancel()
        heartbeatJob = scope.launch {
            while (true) {
                // heartbeatSeconds 15 sends a ping every 15_000 ms, and 0 or less is raised to
                // every 1_000 ms. The send time is taken right before each send.
                delay(hello.heartbeatSeconds.coerceAtLeast(1) * 1_000L)
                val (id, ping) = AepJson.ping(conversation())
                lastPing = id to SystemClock.elapsedRealtime()
                connection.sendJson(ping)
            }
        }
        // Device context goes first, then uncertain turns are resent, then the sync request. The
        // sync carries the lifecycle operation id only while that control is pending.
        sendDeviceContext()
        resendUncertainTurns(hello)
        val control = _state.value.session.control
        connection.sendJson(AepJson.conversationSyncRequest(conversation(), control.operationId.takeIf { control.pending }))
        if (conversationVisible) requestConversationHistory(append = true)
    }

    /** Turns the server may not have received go again under their own ids. */
    private fun resendUncertainTurns(hello: ServerHello) {
        // Reads the profile once, so every resent turn uses the same conversation.
        val profile = currentProfile()
        for (turn in ledger.uncertain()) {
            // Age is measured by the wall clock against dedupeTtlSeconds. With a TTL of 300, a
            // turn created 301_000 ms ago is marked failed instead of being sent.
            if (System.currentTimeMillis() - turn.createdAtMs > hello.reconnect.dedupeTtlSeconds * 1_000L) {
                ledger.markFailed(turn.id)
                continue
            }
            // Uses the image id stored when the turn was first sent, if there is one.
            val imageIds = imageIdsByTurn[turn.id]?.let { listOf(it) }.orEmpty()
            when (turn.kind) {
                // Text turns are resent under their own id with the reply modality that is active
                // now.
                TurnKind.TEXT -> connection.sendJson(
                    AepJson.inputText(profile.conversation, turn.id, turn.text.orEmpty(), turn.purpose, turn.targetTurnId, activeReplyModality, imageIds),
                )
                // The recording is read from its cached file on Dispatchers.IO and streamed with a
                // new stream id but the same turn id. If the file is missing or any send fails,
                // the turn is marked failed.
                TurnKind.AUDIO -> scope.launch {
                    val file = turn.cachedAudioPath?.let(::File)
                    val sent = file != null && file.isFile && withContext(Dispatchers.IO) {
                        AudioReplaySender(file, this@AliceSession, profile, turn, TurnLedger.newStreamId()).execute()
                    }
                    if (!sent) ledger.markFailed(turn.id)
                }
            }
            logEvent("re-sent uncertain turn ${turn.id}")
        }
    }

    private fun onServerText(text: String) {
        // A frame that cannot be parsed is logged by exception class name only and dropped. Other
        // frame types that this class does not handle are logged as ignored.
        val event = try {
            AepJson.parse(text)
        } catch (error: Exception) {
            logEvent("unreadable server frame: ${error.javaClass.simpleName}")
            return
        }
        val p = event.payload
        when (event.type) {
            "server.hello" -> onHello(event)
            "pong" -> lastPing?.takeIf { it.first == p.optString("request_id") }?.let {
                // Round trip is elapsed realtime minus the send time: a ping sent at 10_000 whose
                // pong arrives at 10_085 measures 85 ms.
                reduce(SessionSignal.PingMeasured(SystemClock.elapsedRealtime() - it.second))
            }
            "error" -> onError(event)
            "turn.accepted" -> {
                // Takes the turn id from the payload, or from the envelope when the payload's is
                // blank. With neither, the frame is dropped.
                val turnId = p.optString("turn_id").ifBlank { event.turnId } ?: return
                ledger.markAccepted(turnId)
                val entry = ledger.get(turnId)
                // The purpose comes from the ledger entry when one exists. Otherwise it is matched
                // from the wire name, and NEW_TURN is the last fallback.
                val purpose = entry?.purpose
                    ?: InputPurpose.entries.firstOrNull { it.wireName == p.optString("purpose") }
                    ?: InputPurpose.NEW_TURN
                reduce(SessionSignal.TurnAccepted(turnId, purpose, entry?.targetTurnId ?: p.optString("target_turn_id").ifBlank { null }))
            }
            "turn.cancelled" -> reduce(SessionSignal.TurnCancelled(p.optString("target_turn_id").ifBlank { event.turnId }))
            "input.transcript" -> _state.update { it.copy(lastUserText = p.optString("text")) }
            "alice.state" -> AliceActivity.entries.firstOrNull { it.name.equals(p.optString("activity"), ignoreCase = true) }
                ?.let { reduce(SessionSignal.AliceState(it, p.optString("expression").ifBlank { null })) }
            "presentation.update" -> p.optString("expression").ifBlank { null }
                ?.let { reduce(SessionSignal.PresentationUpdated(it, p.optString("cue").ifBlank { null })) }
            "response.delta" -> _state.update { it.copy(caption = it.caption + p.optString("text")) }
            "response.final" -> onFinal(event)
            "response.unheard" -> {
                // Fills lastAliceText from this frame only when no final text is shown yet.
                unheardMessageId = p.optString("message_id").ifBlank { null }
                _state.update {
                    it.copy(unheardResponsePending = true, lastAliceText = it.lastAliceText.ifBlank { p.optString("text") })
                }
            }
            "audio.output.begin" -> onOutputBegin(event)
            "audio.output.end" -> if (AudioStreamPolicy.matches(output?.streamId, p.optString("stream_id").ifBlank { null })) {
                // player.finish lets queued audio play out, and the drain callback then reports
                // the stream done. A cache that commits makes this message available for local
                // replay.
                val finished = output ?: return
                player.finish()
                if (finished.capture?.commit() == true) {
                    _state.update { it.copy(voiceRepeat = it.voiceRepeat.copy(replayMessageId = finished.messageId)) }
                }
                _state.update { it.copy(voiceRepeat = it.voiceRepeat.copy(requestId = null, requestedMessageId = null)) }
            }
            "audio.output.abort" -> if (AudioStreamPolicy.matches(output?.streamId, p.optString("stream_id").ifBlank { null })) {
                // Abort stops playback at once and drops the partly cached reply, unlike end,
                // which lets the audio drain.
                stopOutput()
                reduce(SessionSignal.AudioOutputAbort)
            }
            "clarify.request" -> ConversationJson.clarification(p)?.let { incoming ->
                _state.update { it.copy(pendingClarify = mergeClarificationRequest(it.pendingClarify, incoming)) }
            }
            "clarify.resolved" -> _state.update {
                // Only a resolution for the clarification being shown clears it. A stale id leaves
                // state unchanged.
                if (it.pendingClarify?.clarifyId == p.optString("clarify_id")) it.copy(pendingClarify = null) else it
            }
            "lifecycle.status" -> lifecycle.receipt(p)
            "conversation.sync" -> lifecycle.sync(p)
            "conversation.history" -> onHistory(p)
            "location.config" -> onLocationConfig(p)
            "context.request" -> scope.launch {
                // Refreshes the location at the precision the server asks for, but only when the
                // location context allows it for the current visibility, and then sends the
                // context either way.
                if (location.canRefresh(uiVisible)) location.refresh(location.targetAccuracyForPrecision(p.optString("precision")))
                sendDeviceContext()
            }
            "command.request" -> scope.launch {
                // A missing parameters object runs the command with an empty JSONObject.
                TrustedCommandRunner(this@AliceSession, p.optString("command_id"), p.optString("action"), p.optJSONObject("parameters") ?: JSONObject()).run()
            }
            "conversation.reasoning.state" -> ThinkingWire.parse(p)?.let { thinking.receive(it, _state.value.session.conversationEpoch) }
            else -> logEvent("ignored ${event.type}")
        }
    }

    private fun onError(event: WireEvent) {
        // Errors are claimed in order: by the thinking control, by the pending history request, by
        // a location request, and only then treated as a turn or session error.
        val error = AepJson.parseError(event)
        logEvent("server error ${error.code}: ${error.message}")
        if (thinking.protocolError(error.requestId, error.code)) return
        val requestId = error.requestId
        if (requestId != null && requestId == historyRequest?.first) {
            historyRequest = null
            _state.update { it.copy(conversationHistory = it.conversationHistory.copy(loading = false, loadingOlder = false, error = error.message)) }
            return
        }
        if (requestId != null && (requestId == locationGetId || requestId == locationSaveId)) {
            _state.update { it.copy(locationSettings = it.locationSettings.copy(saving = false, error = error.message)) }
            return
        }
        // An error that carries a turn id marks that turn failed. A fatal error fails the
        // connection, and any other error is only recorded.
        event.turnId?.let(ledger::markFailed)
        if (error.fatal) reduce(SessionSignal.ConnectionFailed(error)) else reduce(SessionSignal.ErrorReceived(error))
    }

    private fun onFinal(event: WireEvent) {
        val p = event.payload
        // A final reply counts as unseen when the app is hidden or the exchange view is not shown.
        // Its snapshot keeps the whole exchange for the unread view.
        val messageId = p.optString("message_id").ifBlank { null }
        val text = p.optString("text")
        val unseen = !uiVisible || !exchangeVisible
        // Regeneration is offered for this message only when the server's hello listed the bound
        // voice-repeat capability.
        val regenerate = _state.value.session.hello?.capabilities?.contains(VoiceRepeatPolicy.BOUND_CAPABILITY) == true
        _state.update {
            it.copy(
                lastAliceText = text,
                lastAliceTurnId = p.optString("turn_id").ifBlank { event.turnId },
                lastFinalMessageId = messageId,
                caption = "",
                voiceRepeat = it.voiceRepeat.copy(regenerateMessageId = messageId.takeIf { regenerate }),
                unreadResponse = unseen,
                unreadResponseSnapshot = if (unseen) {
                    ExchangeSnapshot(it.lastUserText, text, messageId, it.lastUserInputId, it.lastUserWasInterruption)
                } else {
                    null
                },
            )
        }
        // Marks the message seen at once when the exchange is on screen. Otherwise
        // noteExchangeVisible marks it later.
        if (!unseen) responseSeen.markSeen(messageId)
        if (conversationVisible) requestConversationHistory(append = true)
    }

    // ---- Turns ----

    fun sendText(text: String, modality: String, clarifyId: String? = null): Boolean {
        // Returns false without an error for blank text, no token, a connection that is not ready,
        // or a clarification id that does not match.
        val s = _state.value
        val body = text.trim()
        if (body.isEmpty() || !s.tokenPresent || !ready()) return false
        // The limit counts UTF-8 bytes, not characters: ten "é" characters are 20 bytes.
        if (body.toByteArray().size > limits().maxTextBytes) {
            failNonFatal("text_too_large", "The message is too long to send")
            return false
        }
        if (clarifyId != null && !matchesClarification(s.pendingClarify, clarifyId)) return false
        val purpose = if (clarifyId != null) InputPurpose.CLARIFY_REPLY else InputPurpose.NEW_TURN
        val target = if (clarifyId != null) s.session.currentTurnId else null
        // The draft is marked SENDING before the send. If the send fails, the turn is removed from
        // the ledger and the draft is restored, so the attachment stays staged.
        val draft = takeReadyDraft()
        val turn = ledger.newText(body, purpose, target)
        val imageIds = listOfNotNull(draft?.imageId)
        if (!connection.sendJson(AepJson.inputText(conversation(), turn.id, body, purpose, target, modality, imageIds))) {
            ledger.remove(turn.id)
            restoreDraft(draft)
            return false
        }
        draft?.imageId?.let { imageIdsByTurn[turn.id] = it }
        activeReplyModality = modality
        // The turn counts as an interruption when the agent is not idle or reply audio is not
        // stopped. This is stored with the exchange.
        val interruption = s.session.work != AgentWorkState.IDLE || s.session.audioOutput != AudioOutputState.STOPPED
        reduce(SessionSignal.TurnSubmitted(turn.id, false, purpose, target))
        _state.update {
            it.copy(
                lastUserText = body,
                lastUserInputId = turn.id,
                lastUserWasInterruption = interruption,
                caption = "",
                pendingClarify = if (clarifyId != null) it.pendingClarify?.copy(answerInFlight = true) else it.pendingClarify,
            )
        }
        // The staged image is cleared only after the send succeeded.
        if (draft != null) _imageDraft.value = null
        return true
    }

    /** The staged image, marked as sending, when it is ready to ride along with a turn. */
    private fun takeReadyDraft(): ImageDraft? =
        _imageDraft.value?.takeIf { it.phase == ImageDraftPhase.READY && it.imageId != null }
            ?.also { _imageDraft.value = it.copy(phase = ImageDraftPhase.SENDING) }

    private fun restoreDraft(draft: ImageDraft?) {
        // Restores only when the draft shown now has the same source uri. A newer attachment, or
        // one the user removed, is left as it is.
        if (draft != null && _imageDraft.value?.source == draft.source) _imageDraft.value = draft
    }

    fun setActiveReplyModality(modality: String) {
        // Always remembered locally. It is forwarded to the server only while the current turn is
        // still processing.
        activeReplyModality = modality
        val s = _state.value.session
        val turn = s.currentTurnId ?: return
        if (s.work == AgentWorkState.PROCESSING) connection.sendJson(AepJson.setReplyModality(conversation(), turn, modality))
    }

    // ---- Voice input ----

    fun beginTalk(): Boolean {
        // InteractionPolicy decides whether talking is allowed, and microphone permission is also
        // required. Any reply audio or local replay is cancelled before recording.
        val s = _state.value
        val model = InteractionPolicy.derive(s.session, s.tokenPresent, s.pendingClarify != null, s.conversationResetInFlight)
        if (!model.canTalk || !capture.hasPermission()) return false
        if (s.session.audioOutput != AudioOutputState.STOPPED || s.voiceRepeat.localPlayback) cancelOutput()
        // A pending clarification takes precedence over a correction to a processing turn;
        // otherwise this is a new turn with no target.
        val (purpose, target) = when {
            s.pendingClarify != null -> InputPurpose.CLARIFY_REPLY to s.session.currentTurnId
            s.session.work == AgentWorkState.PROCESSING && s.session.currentTurnId != null ->
                InputPurpose.CORRECTION to s.session.currentTurnId
            else -> InputPurpose.NEW_TURN to null
        }
        val turnId = TurnLedger.newTurnId()
        val streamId = TurnLedger.newStreamId()
        val draft = takeReadyDraft()
        val imageIds = listOfNotNull(draft?.imageId)
        // Audio begin is sent before the microphone starts. If the send fails, only the draft is
        // restored, because nothing was recorded or registered yet.
        if (!connection.sendJson(AepJson.audioBegin(conversation(), turnId, streamId, purpose, target, imageIds))) {
            restoreDraft(draft)
            return false
        }
        // If capture cannot start, the begun stream is cancelled on the server, the draft is
        // restored and the error is reported.
        val file = capture.start(turnId).getOrElse { error ->
            connection.sendJson(AepJson.audioCancel(conversation(), turnId, streamId))
            restoreDraft(draft)
            failNonFatal("audio_capture", error.message ?: "Microphone unavailable")
            return false
        }
        // The turn enters the ledger only once both the begin send and the capture have succeeded,
        // together with its recording path for later resends.
        ledger.registerAudio(turnId, file.path, purpose, target)
        draft?.imageId?.let { imageIdsByTurn[turnId] = it }
        currentAudioTurn = AudioTurn(turnId, streamId, purpose, target, draft)
        reduce(SessionSignal.TurnStarted(turnId, true, purpose, target))
        talkLimitJob?.cancel()
        // A timer per turn enforces the server's maximum audio length. takeAudioTurn cancels it.
        talkLimitJob = scope.launch { BeginTalk(this@AliceSession, turnId, limits().maxAudioSeconds).run() }
        return true
    }

    /** Called on the capture thread for each chunk; false ends the capture. */
    private fun sendCaptureChunk(chunk: ByteArray): Boolean {
        // Checked before each chunk: more than 524_288 unsent bytes, or a failed send, ends the
        // capture through CaptureChunkRejected. The flag tells it which of the two cases happened.
        if (connection.queueSizeBytes() > MAX_QUEUED_AUDIO_BYTES) {
            CaptureChunkRejected(this, true).run()
            return false
        }
        if (!connection.sendBinary(chunk)) {
            CaptureChunkRejected(this, false).run()
            return false
        }
        return true
    }

    /**
     * Returns the recording and clears it in one step, so whichever of endTalk, cancelTalk or
     * dropConnection comes first handles it, and later calls get null.
     */
    internal fun takeAudioTurn(): AudioTurn? = currentAudioTurn.also {
        currentAudioTurn = null
        talkLimitJob?.cancel()
    }

    fun endTalk() {
        val turn = takeAudioTurn() ?: return
        scope.launch {
            // Stops the microphone before audio end is sent. If the end cannot be sent, the turn
            // is marked uncertain, so the next hello resends it from its cached file.
            runCatching { capture.stop() }.onFailure { logEvent("microphone stop failed: ${it.message}") }
            if (!connection.sendJson(AepJson.audioEnd(conversation(), turn.turnId, turn.streamId))) ledger.markUncertain(turn.turnId)
            reduce(SessionSignal.TurnSubmitted(turn.turnId, true, turn.purpose, turn.targetTurnId))
            _state.update { it.copy(lastUserText = "", lastUserInputId = turn.turnId, caption = "") }
            // Clears the staged image only if it is still the one that went with this recording.
            if (turn.imageDraft != null && _imageDraft.value?.source == turn.imageDraft.source) _imageDraft.value = null
        }
    }

    fun cancelTalk() {
        val turn = takeAudioTurn() ?: return
        scope.launch { abandonAudioTurn(turn) }
    }

    /** Stops a recording without submitting it, and tells the server the stream is cancelled. */
    internal suspend fun abandonAudioTurn(turn: AudioTurn?) {
        if (turn == null) return
        // The draft is restored as READY because takeReadyDraft had marked it SENDING.
        AbandonCaptureForControl(this, turn).run()
        ledger.remove(turn.turnId)
        imageIdsByTurn.remove(turn.turnId)
        restoreDraft(turn.imageDraft?.copy(phase = ImageDraftPhase.READY))
        reduce(SessionSignal.AudioInputCancelled(turn.turnId, turn.purpose, turn.targetTurnId))
    }

    // ---- Reply audio ----

    private fun onOutputBegin(event: WireEvent) {
        val p = event.payload
        // A frame with no stream id is ignored.
        val streamId = p.optString("stream_id").ifBlank { return }
        val messageId = p.optString("message_id").ifBlank { null }
        val repeatRequestId = p.optString("repeat_request_id").ifBlank { null }
        val s = _state.value
        // A regenerated stream that the voice-repeat policy rejects is cancelled on the server and
        // not played.
        if (repeatRequestId != null &&
            !VoiceRepeatPolicy.acceptsRegeneratedStream(s.voiceRepeat, repeatRequestId, messageId, s.lastFinalMessageId)
        ) {
            logEvent("refused regenerated stream for a stale request")
            connection.sendJson(AepJson.cancelOutput(conversation(), event.turnId, streamId, repeatRequestId))
            return
        }
        // Missing fields default to 24_000 Hz, one channel and 2-byte samples.
        val format = ReplyPcmFormat(p.optInt("sample_rate", 24_000), p.optInt("channels", 1), p.optInt("sample_width", 2))
        stopOutput()
        // stopOutput has already bumped the generation, and this bumps it again, so the new
        // player's value is newer than any callback still pending.
        val generation = ++playbackGeneration
        // Reply audio is cached only when the stream names a message id.
        val cache = messageId?.let { lastReply.begin(ReplyAudioKey(conversation(), it), format) }
        output = ActiveOutput(streamId, p.optString("turn_id").ifBlank { event.turnId }, messageId, cache)
        startPlayer(format, generation)
        reduce(SessionSignal.AudioOutputBegin)
    }

    private fun onReplyAudio(bytes: ByteArray) {
        // Binary frames carry no stream id, so the policy is asked about the current stream alone.
        // The first accepted chunk sends AudioOutputPlaying once.
        val current = output ?: return
        if (!AudioStreamPolicy.matches(current.streamId, null)) return
        player.write(bytes)
        current.capture?.append(bytes)
        if (!current.playing) {
            current.playing = true
            reduce(SessionSignal.AudioOutputPlaying)
        }
    }

    private fun startPlayer(format: ReplyPcmFormat, generation: Long) {
        // Both callbacks capture the generation they were started with, and run on scope, so a
        // replaced player cannot act on the current one.
        player.start(
            format,
            onDrained = { scope.launch { PlaybackDrainedHandler(this@AliceSession, generation).execute() } },
            onFailure = { message -> scope.launch { PlaybackFailureHandler(this@AliceSession, generation, message).execute() } },
        )
    }

    internal fun handlePlaybackDrained(generation: Long) {
        // A stale generation returns at once. Drained is sent to the server only for server
        // streams; a local replay has no stream id.
        if (generation != playbackGeneration) return
        val finished = output
        output = null
        if (finished?.streamId != null) {
            connection.sendJson(AepJson.audioOutputDrained(conversation(), finished.turnId, finished.streamId))
        }
        reduce(SessionSignal.AudioOutputEnd)
        _state.update { it.copy(voiceRepeat = it.voiceRepeat.copy(localPlayback = false)) }
    }

    /** Ends playback of any generation, dropping a reply that was still being cached. */
    private fun stopOutput() {
        // Incrementing before stopping means any callback from the player being stopped already
        // sees a newer generation.
        playbackGeneration += 1
        player.stop()
        output?.capture?.abort()
        output = null
        _state.update { it.copy(voiceRepeat = it.voiceRepeat.copy(localPlayback = false)) }
    }

    fun cancelOutput() {
        // Stream, turn and request ids are read before stopOutput clears the output. The server is
        // told only when there was a stream or a pending regenerate request.
        val stream = output?.streamId
        val turn = output?.turnId
        val repeatRequestId = _state.value.voiceRepeat.requestId
        stopOutput()
        if (stream != null || repeatRequestId != null) {
            connection.sendJson(AepJson.cancelOutput(conversation(), turn, stream, repeatRequestId))
        }
        _state.update { it.copy(voiceRepeat = it.voiceRepeat.copy(requestId = null, requestedMessageId = null)) }
        reduce(SessionSignal.AudioOutputAbort)
    }

    fun repeatLatestReply(messageId: String, mode: VoiceRepeatMode, voiceEnabled: Boolean) {
        // Ignored unless the action derived from state is enabled and refers to the same message.
        val action = _state.value.voiceRepeatAction(mode, voiceEnabled)
        if (!action.enabled || action.messageId != messageId) return
        when (mode) {
            VoiceRepeatMode.REPLAY -> {
                // When the cache no longer has this reply, replay is withdrawn from state instead
                // of being played.
                val source = lastReply.open(ReplyAudioKey(conversation(), messageId)) ?: run {
                    _state.update { it.copy(voiceRepeat = it.voiceRepeat.copy(replayMessageId = null)) }
                    return
                }
                stopOutput()
                val generation = ++playbackGeneration
                // The local output has no stream or turn id and starts as playing, so drain
                // completion sends nothing to the server.
                output = ActiveOutput(null, null, messageId, null, playing = true)
                _state.update { it.copy(voiceRepeat = it.voiceRepeat.copy(localPlayback = true)) }
                startPlayer(source.format, generation)
                reduce(SessionSignal.AudioOutputBegin)
                reduce(SessionSignal.AudioOutputPlaying)
                // A newer playback takes the player over, and the replay stops feeding it.
                scope.launch(Dispatchers.IO) {
                    source.use { replay ->
                        val buffer = ByteArray(8192)
                        while (playbackGeneration == generation) {
                            val read = replay.input.read(buffer)
                            if (read <= 0) break
                            player.write(buffer.copyOf(read))
                        }
                    }
                    // finish is called only if no newer playback has taken the player, so the
                    // drain then ends this replay.
                    if (playbackGeneration == generation) player.finish()
                }
            }
            VoiceRepeatMode.REGENERATE -> {
                // If the request cannot be sent, nothing changes. Otherwise it expires after the
                // policy timeout, but only if it is still the current request by then.
                val requestId = TurnLedger.newEventId()
                if (!connection.sendJson(AepJson.regenerateLastReply(conversation(), messageId, requestId))) return
                _state.update { it.copy(voiceRepeat = it.voiceRepeat.copy(requestId = requestId, requestedMessageId = messageId)) }
                scope.launch {
                    delay(VoiceRepeatPolicy.REQUEST_TIMEOUT_MS)
                    _state.update {
                        if (it.voiceRepeat.requestId != requestId) it
                        else it.copy(voiceRepeat = it.voiceRepeat.copy(requestId = null, requestedMessageId = null))
                    }
                }
            }
        }
    }

    // ---- Clarifications and thinking ----

    fun playClarifyQuestion() {
        val pending = _state.value.pendingClarify ?: return
        // Marked heard only when the play request was actually sent.
        if (connection.sendJson(AepJson.clarifyPlay(conversation(), pending.clarifyId))) {
            _state.update { it.copy(pendingClarify = it.pendingClarify?.copy(heard = true)) }
        }
    }

    fun respondClarify(response: String, replyModality: String, clarifyId: String): Boolean {
        // Blank text, or an id that does not match the pending clarification, returns false
        // without sending anything.
        if (response.isBlank() || !matchesClarification(_state.value.pendingClarify, clarifyId)) return false
        return sendClarifyResponse(clarifyId, response, replyModality)
    }

    fun respondClarifyChoices(clarifyId: String, choices: List<String>, replyModality: String): Boolean {
        // A selection the pending clarification does not accept comes back null, and nothing is
        // sent.
        val selection = nativeClarificationSelection(_state.value.pendingClarify, clarifyId, choices) ?: return false
        return sendClarifyResponse(clarifyId, AepJson.clarifyChoicesResponse(selection), replyModality)
    }

    private fun sendClarifyResponse(clarifyId: String, response: String, replyModality: String): Boolean {
        // On success, the reply modality is remembered and the clarification is marked as answered
        // and awaiting the server.
        if (!connection.sendJson(AepJson.clarifyRespond(conversation(), clarifyId, response, replyModality))) return false
        activeReplyModality = replyModality
        _state.update { it.copy(pendingClarify = it.pendingClarify?.copy(answerInFlight = true)) }
        return true
    }

    fun toggleThinking() {
        val s = _state.value
        // ThinkingPolicy decides from the session, any reset in flight and any pending
        // clarification whether the toggle may act.
        thinking.toggle(ThinkingPolicy.allowed(s.session, s.conversationResetInFlight, s.pendingClarify != null))
    }

    // ---- Lifecycle ----

    fun cancelTurn() = lifecycle.cancelTurn()

    fun newConversation() = lifecycle.newConversation()

    fun checkLifecycleStatus() = lifecycle.checkStatus()

    /** A sync's presentation, shown for what is left of its minute, then back to neutral. */
    internal fun recoverPresentation(presentation: JSONObject) {
        // A missing age_ms defaults to Long.MAX_VALUE, which makes the remaining time negative, so
        // the expression is not shown.
        val expression = presentation.optString("expression").ifBlank { return }
        val remaining = PRESENTATION_EXPRESSION_TTL_MS - presentation.optLong("age_ms", Long.MAX_VALUE)
        if (remaining <= 0) return
        reduce(SessionSignal.PresentationUpdated(expression, presentation.optString("cue").ifBlank { null }))
        // ExpressionExpiry receives the expression and the remaining milliseconds.
        scope.launch { ExpressionExpiry(this@AliceSession, expression, remaining).run() }
    }

    // ---- Visibility and history ----

    fun noteUiVisible(visible: Boolean) {
        uiVisible = visible
        // Visibility is part of the device context, so it is resent on every change. Becoming
        // visible re-applies the last exchange visibility, so a waiting reply can be marked seen.
        sendDeviceContext()
        if (visible) noteExchangeVisible(exchangeVisible)
    }

    fun noteExchangeVisible(visible: Boolean) {
        exchangeVisible = visible
        // Acts only when both the app and the exchange are shown. It then marks the last final
        // reply seen, dismisses a pending unheard reply on the server and clears the unread flags.
        if (!visible || !uiVisible) return
        responseSeen.markSeen(_state.value.lastFinalMessageId)
        if (_state.value.unheardResponsePending) connection.sendJson(AepJson.dismissUnheard(conversation(), unheardMessageId))
        _state.update { it.copy(unreadResponse = false, unreadResponseSnapshot = null, unheardResponsePending = false) }
    }

    fun noteConversationVisible(visible: Boolean) {
        conversationVisible = visible
        // Opening the conversation view refreshes the newest rows.
        if (visible) requestConversationHistory(append = true)
    }

    /** append = false loads the page before the oldest row shown; true refreshes the newest rows. */
    fun requestConversationHistory(append: Boolean) {
        // Only one page at a time, and only while ready. An older page also needs hasMore and a
        // cursor. Each request asks for up to 100 rows.
        if (!ready() || historyRequest != null) return
        val history = _state.value.conversationHistory
        val older = !append
        if (older && (!history.hasMore || history.beforeCursor == null)) return
        val (requestId, request) = AepJson.conversationHistoryRequest(conversation(), 100, history.beforeCursor.takeIf { older })
        if (!connection.sendJson(request)) return
        historyRequest = requestId to older
        _state.update {
            it.copy(conversationHistory = it.conversationHistory.copy(loading = !older, loadingOlder = older, error = null))
        }
    }

    private fun onHistory(p: JSONObject) {
        // Only the reply to the pending request is used. A reply with a different request id is
        // dropped.
        val (requestId, older) = historyRequest ?: return
        if (p.optString("request_id") != requestId) return
        historyRequest = null
        val sessionId = p.optString("session_id").ifBlank { null }
        val rows = ConversationJson.messages(p.optJSONArray("messages"))
        val hasMore = p.optBoolean("has_more", false)
        val before = p.optString("before").ifBlank { null }
        _state.update { state ->
            val history = state.conversationHistory
            // A new session id or an empty list replaces the rows. An older page is prepended and
            // canonicalized. A refresh is merged, and the paging cursor is kept when the merge
            // preserves the older window.
            val next = when {
                history.sessionId != sessionId || history.messages.isEmpty() ->
                    history.copy(messages = canonicalizeConversationMessages(rows), hasMore = hasMore, beforeCursor = before)
                older -> history.copy(
                    messages = canonicalizeConversationMessages(rows + history.messages),
                    hasMore = hasMore,
                    beforeCursor = before,
                )
                else -> {
                    val merge = mergeRefreshedConversationMessages(history.messages, rows)
                    history.copy(
                        messages = merge.messages,
                        hasMore = if (merge.preservesOlderWindow) history.hasMore else hasMore,
                        beforeCursor = if (merge.preservesOlderWindow) history.beforeCursor else before,
                    )
                }
            }
            state.copy(
                conversationHistory = next.copy(
                    sessionId = sessionId,
                    loading = false,
                    loadingOlder = false,
                    metrics = ConversationJson.metrics(p.optJSONObject("metrics")),
                    error = null,
                ),
            )
        }
    }

    // ---- Images ----

    fun attachImage(uri: Uri) {
        val (profile, token) = profileStore.load()
        if (token.isNullOrBlank()) return
        // Cancels any earlier upload and shows this one as uploading straight away.
        imageJob?.cancel()
        _imageDraft.value = ImageDraft(ImageDraftPhase.UPLOADING, uri)
        imageJob = scope.launch {
            val draft = try {
                val upload = images.upload(uri, profile, token)
                ImageDraft(ImageDraftPhase.READY, uri, upload.imageId, upload.preview)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Throwable) {
                logEvent("image upload failed: ${error.message}")
                ImageDraft(ImageDraftPhase.ERROR, uri, error = error.message ?: "Image upload failed")
            }
            // The result is applied only if the shown draft is still for this uri.
            if (_imageDraft.value?.source == uri) _imageDraft.value = draft
        }
    }

    fun removeImage() {
        imageJob?.cancel()
        _imageDraft.value = null
    }

    fun retryImageUpload() {
        // Only a failed upload is retried, from its original uri.
        _imageDraft.value?.takeIf { it.phase == ImageDraftPhase.ERROR }?.let { attachImage(it.source) }
    }

    suspend fun loadConversationImage(imageId: String?, full: Boolean = false): Bitmap? {
        // The store is read on Dispatchers.IO. No id or no token gives null.
        val (profile, token) = withContext(Dispatchers.IO) { profileStore.load() }
        if (imageId == null || token.isNullOrBlank()) return null
        return images.download(imageId, profile, token, full)
    }

    // ---- Pairing and profile ----

    fun pairWithCode(serverUrl: String, code: String) {
        val label = currentProfile().label
        // The profile label is read now and passed to the claim that runs inside the pairing job.
        beginPairing(serverUrl) { deviceId -> pairing.claimWithCode(serverUrl, code, deviceId, label) }
    }

    fun pairWithUri(uri: String) {
        val link = Uri.parse(uri)
        val server = link.getQueryParameter("server")
        val pairingId = link.getQueryParameter("pairing_id")
        val secret = link.getQueryParameter("secret")
        // A pairing link needs server, pairing_id and secret query parameters. A missing one sets
        // pairingError and stops.
        if (server.isNullOrBlank() || pairingId.isNullOrBlank() || secret.isNullOrBlank()) {
            _state.update { it.copy(pairingError = "The pairing link is incomplete") }
            logEvent("pairing link without server, pairing_id or secret")
            return
        }
        val label = currentProfile().label
        beginPairing(server) { deviceId -> pairing.claimWithSecret(server, pairingId, secret, deviceId, label) }
    }

    private fun beginPairing(serverUrl: String, claim: suspend (String) -> PairingResult) {
        // A pairing already running makes this call do nothing.
        if (pairingJob?.isActive == true) return
        val profile = currentProfile()
        // An existing device id is reused. Otherwise a new one is "android-" followed by 16 hex
        // digits from a random UUID.
        val deviceId = profile.deviceId.ifBlank { "android-" + UUID.randomUUID().toString().replace("-", "").take(16) }
        _state.update { it.copy(pairingInProgress = true, pairingError = null) }
        pairingJob = scope.launch { BeginPairing(this@AliceSession, serverUrl, deviceId, profile.label, claim).run() }
    }

    fun clearPairing() {
        // Stops pairing and reconnects, closes the socket as intentional, then clears stored
        // pairing, turns, images, cached audio and seen marks. State is rebuilt from the store,
        // keeping only the diagnostics.
        pairingJob?.cancel()
        reconnectJob?.cancel()
        intentionalClose = true
        connection.close(1000, "unpaired")
        dropConnection()
        runCatching { profileStore.clearPairing() }.onFailure { logEvent("unpair failed: ${it.message}") }
        ledger.clear()
        imageIdsByTurn.clear()
        lastReply.clear()
        responseSeen.clear()
        _imageDraft.value = null
        val (profile, token) = profileStore.load()
        _state.update { AliceAppState(profile = profile, tokenPresent = !token.isNullOrBlank(), diagnostics = it.diagnostics) }
        logEvent("unpaired")
    }

    fun saveProfile(profile: AliceProfile): Boolean {
        val before = currentProfile()
        // A store refusal is reported as profile_refused and returns false.
        try {
            profileStore.saveProfile(profile)
        } catch (error: Exception) {
            failNonFatal("profile_refused", error.message ?: "The profile could not be saved")
            return false
        }
        loadProfile()
        val after = currentProfile()
        // A conversation change clears loaded history and, when paired, reconnects under the new
        // conversation. A changed home Wi-Fi name only resends the device context.
        if (after.conversation != before.conversation) {
            _state.update { it.copy(conversationHistory = ConversationHistoryState()) }
            if (_state.value.tokenPresent) reconnectNow()
        } else if (after.homeWifiSsid != before.homeWifiSsid) {
            sendDeviceContext()
        }
        return true
    }

    // ---- Location and device context ----

    fun currentTimezoneId(): String = location.timezoneId()

    fun requestLocationSettings() {
        val (id, request) = AepJson.locationConfigGet(conversation())
        // The request id is recorded only if the request was sent.
        if (connection.sendJson(request)) locationGetId = id
    }

    fun saveLocationSettings(homeWifiSsid: String, home: HomeLocationSettings, makePrimary: Boolean) {
        val profile = currentProfile()
        // The profile is saved only when the trimmed name differs from the stored one.
        if (profile.homeWifiSsid != homeWifiSsid.trim()) saveProfile(profile.copy(homeWifiSsid = homeWifiSsid))
        val (id, request) = AepJson.locationConfigUpdate(conversation(), home, makePrimary)
        if (!connection.sendJson(request)) {
            _state.update { it.copy(locationSettings = it.locationSettings.copy(error = "Not connected to Alice")) }
            return
        }
        locationSaveId = id
        _state.update { it.copy(locationSettings = it.locationSettings.copy(saving = true, saveConfirmed = false, error = null)) }
    }

    private fun onLocationConfig(p: JSONObject) {
        val requestId = p.optString("request_id")
        // Replies to neither outstanding request are ignored. A save is confirmed only for the
        // save reply, and "saved" defaults to true.
        if (requestId != locationGetId && requestId != locationSaveId) return
        val saved = requestId == locationSaveId
        if (saved) locationSaveId = null else locationGetId = null
        _state.update {
            it.copy(
                locationSettings = it.locationSettings.copy(
                    loaded = true,
                    home = ConversationJson.home(p.optJSONObject("home")),
                    isPrimaryDevice = p.optBoolean("is_primary_device", false),
                    primaryDeviceConfigured = p.optBoolean("primary_device_configured", false),
                    saving = false,
                    saveConfirmed = saved && p.optBoolean("saved", true),
                    error = null,
                ),
            )
        }
    }

    fun captureHomeCoordinates() {
        // Without location permission, the request counter is bumped for the UI and no fix is
        // attempted.
        if (location.permission() == "none") {
            _state.update { it.copy(locationPermissionRequestId = it.locationPermissionRequestId + 1) }
            return
        }
        _state.update { it.copy(locationSettings = it.locationSettings.copy(gpsCaptureInProgress = true, error = null)) }
        scope.launch {
            // Mock fixes, fixes without accuracy and fixes worse than 100 m are all treated as no
            // fix.
            val fix = location.refresh(PhoneLocationContext.HOME_TARGET_ACCURACY_M)
                ?.takeIf { !it.isMock && it.hasAccuracy() && it.accuracy <= HOME_CAPTURE_MAX_ACCURACY_M }
            _state.update {
                val settings = it.locationSettings.copy(gpsCaptureInProgress = false)
                it.copy(
                    locationSettings = if (fix != null) {
                        settings.copy(
                            gpsCaptureAccuracyM = fix.accuracy.toDouble(),
                            gpsCaptureLatitude = fix.latitude,
                            gpsCaptureLongitude = fix.longitude,
                            home = settings.home.copy(latitude = fix.latitude, longitude = fix.longitude),
                        )
                    } else {
                        settings.copy(error = "No location fix within ${HOME_CAPTURE_MAX_ACCURACY_M.toInt()} m")
                    },
                )
            }
        }
    }

    fun onLocationPermissionResult() {
        // Rereads the Wi-Fi observation, which may have changed with the permission, and then
        // resends the context.
        location.refreshWifiObservation()
        sendDeviceContext()
    }

    internal fun sendDeviceContext() {
        // Sent only while ready. The location context is extended with timezone, SMS and contacts
        // status.
        if (!ready()) return
        val payload = location.contextJson(currentProfile().homeWifiSsid, uiVisible)
            .put("timezone", location.timezoneId())
            .put("sms", SmsControl.status(context).toJson())
            .put("contacts", ContactControl.status(context).toJson())
        val update = AepJson.contextUpdate(conversation(), payload)
        // The limit is compared with the UTF-8 byte size of the whole update frame. A context that
        // is too large is logged and not sent.
        if (update.toByteArray().size > limits().maxContextBytes) {
            logEvent("device context over the server's limit; not sent")
            return
        }
        connection.sendJson(update)
    }

    private companion object {
        /** Capabilities this client announces in client.hello. */
        val CAPABILITIES = setOf(
            "audio.input.pcm_s16le",
            "audio.output.pcm_s16le",
            VoiceRepeatPolicy.BOUND_CAPABILITY,
            "clarify",
            "commands",
            "context.update",
            ThinkingPolicy.CAPABILITY,
            "images",
        )

        /** 512 KiB of unsent socket data stops a recording. */
        const val MAX_QUEUED_AUDIO_BYTES = 512L * 1024L
    }
}
