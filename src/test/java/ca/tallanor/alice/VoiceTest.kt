/*
 * Tests voice input and spoken replies against Robolectric's AudioRecord and AudioTrack, together
 * with helpers that other test classes also use. microphone() installs an AudioRecord source that
 * hands out a set number of bytes and returns the count still unread, so a test can wait until the
 * recording has taken all of it. Taps or holds on the portrait start and end the turn. The
 * AudioTrack listener adds up the bytes written and remembers the writing thread. When a test has
 * set gate, the write blocks there until the test counts the gate down and joins that thread.
 * Several tests hold server.lock so the server cannot act while the app's state is checked.
 */
package ca.tallanor.alice

import android.Manifest
import android.content.pm.PackageManager
import android.media.AudioRecord
import android.os.Looper
import androidx.compose.ui.test.click
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.Lifecycle
import ca.tallanor.alice.aep.AudioInputState
import ca.tallanor.alice.aep.AudioOutputState
import ca.tallanor.alice.aep.ConnectionState
import ca.tallanor.alice.aep.VoiceRepeatPolicy
import ca.tallanor.alice.stubs.StandInTones
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger
import okio.ByteString.Companion.toByteString
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack

/** Voice turns and reply audio from the screen; Robolectric's AudioRecord and AudioTrack are the phone's. */
class VoiceTest : AppTest() {
    /**
     * Total bytes written to AudioTrack during the test across all replies; written on the
     * player's thread and read by the test's waits.
     */
    @Volatile private var played = 0
    /**
     * Null lets writes through; a test sets a fresh latch just before the reply it means to hold.
     */
    @Volatile private var gate: CountDownLatch? = null
    /**
     * The last thread that wrote audio, joined after the gate opens so the test waits for that
     * thread to end.
     */
    @Volatile private var player: Thread? = null

    @Before
    fun speaker() {
        // With a gate set, the reply player waits inside its write until the test opens it.
        ShadowAudioTrack.addAudioDataListener { _, bytes, _ ->
            played += bytes.size
            player = Thread.currentThread()
            gate?.await()
        }
    }

    @After
    fun openGate() {
        // Releases a write still held, so the player thread is not left blocked after the test.
        gate?.countDown()
    }

    /**
     * How many audio.output.drained reports the server has received.
     */
    private fun drained() = server.received("audio.output.drained").size

    private fun openSettingsAndClick(text: String) {
        toggleSettings()
        click(text)
        toggleSettings()
    }

    @Test
    fun tapToTalkAsksForTheMicrophoneThenSendsTheRecording() {
        pair()
        tapAlice()
        // Without the permission, the first tap only asks for RECORD_AUDIO and leaves input
        // stopped.
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), shadowOf(compose.activity).lastRequestedPermission.requestedPermissions.toList())
        assertEquals(AudioInputState.STOPPED, state.session.audioInput)
        allowAskedPermission()
        val left = microphone(32_000)
        // This tap starts recording; the wait below lets it read all 32,000 bytes before the next
        // tap submits the turn.
        tapAlice()
        waitFor { left.get() == 0 }
        tapAlice()
        waitFor { state.lastAliceText.isNotEmpty() }
        // 32,000 bytes come out as 1.00 s, as 16,000 come out as 0.50 s in the hold test.
        assertEquals("Heard 1.00 s of audio (32000 bytes).", state.lastAliceText)
        // One begin and one end, with no cancel between them.
        assertEquals(listOf("input.audio.begin", "input.audio.end"), server.received.map { it.optString("type") }.filter { it.startsWith("input.audio") })
    }

    @Test
    fun holdToTalkSendsOnReleaseAndCommitsAtTheServersAudioLimit() {
        pair()
        openSettingsAndClick("Hold to talk")
        val alice = compose.onNodeWithTag("alice-avatar")
        // A press held for 300 ms on the Compose clock, which the test relies on to count as a
        // hold.
        val hold = {
            alice.performTouchInput { down(center) }
            compose.mainClock.advanceTimeBy(300)
        }
        // Without the permission, the first hold only asks for it.
        hold()
        alice.performTouchInput { up() }
        allowAskedPermission()
        var left = microphone(16_000)
        hold()
        waitFor { left.get() == 0 }
        alice.performTouchInput { up() }
        waitFor { state.lastAliceText == "Heard 0.50 s of audio (16000 bytes)." }
        left = microphone(32_000)
        hold()
        waitFor { left.get() == 0 }
        // The finger stays down: 120 s of main-looper time pass, and the turn is committed at the
        // server's limit before any release.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120))
        waitFor { state.lastAliceText == "Heard 1.00 s of audio (32000 bytes)." }
        alice.performTouchInput { up() }
    }

    @Test
    fun microphoneFailuresCancelTheTurn() {
        pair()
        allowMicrophone()
        // After 3,200 bytes every read returns ERROR_INVALID_OPERATION, which ends the turn with
        // an audio_capture error and a cancel.
        microphone(3_200, after = AudioRecord.ERROR_INVALID_OPERATION)
        tapAlice()
        waitFor { server.received("input.audio.cancel").size == 1 }
        assertEquals("audio_capture", state.session.lastError?.code)
        // The server stops reading, so the socket's queue grows until the recording gives up.
        microphone(Int.MAX_VALUE)
        synchronized(server.lock) {
            tapAlice()
            waitFor { state.diagnostics.any { "queue exceeded 512 KiB" in it } && state.session.audioInput == AudioInputState.STOPPED }
        }
        // While the lock was held the second cancel could not be counted; it arrives once the
        // block ends.
        waitFor { server.received("input.audio.cancel").size == 2 }
        // Neither failure sends an end.
        assertTrue(server.received("input.audio.end").isEmpty())
    }

    @Test
    fun cancellingOrHidingTheAppCancelsTheRecording() {
        pair()
        compose.onNodeWithTag("view-chat").performClick()
        // The first press asks for the microphone; the next one starts recording.
        compose.onNodeWithTag("talk").performClick()
        allowAskedPermission()
        microphone(3_200)
        compose.onNodeWithTag("talk").performClick()
        compose.onNodeWithTag("talk-cancel").performClick()
        waitFor { server.received("input.audio.cancel").size == 1 }
        compose.onNodeWithTag("talk").performClick()
        assertEquals(AudioInputState.RECORDING, state.session.audioInput)
        // Moving the activity to CREATED stops it, as hiding the app does, and that too cancels
        // the recording.
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        waitFor { server.received("input.audio.cancel").size == 2 }
        assertEquals(AudioInputState.STOPPED, state.session.audioInput)
        assertTrue(server.received("input.audio.end").isEmpty())
    }

    @Test
    fun spokenReplyPlaysAndIsReportedDrained() {
        pair()
        say("Good morning")
        waitFor { drained() == 1 }
        // Every byte of the tone for the reply's text was written.
        assertEquals(StandInTones.reply(state.lastAliceText).size, played)
        assertEquals(AudioOutputState.STOPPED, state.session.audioOutput)
    }

    @Test
    fun playbackFailureOrTurningVoiceOffStopsTheReply() {
        pair()
        // AudioTrack.play now throws IllegalStateException, so the first reply fails with
        // audio_playback and the app cancels the output.
        ShadowAudioTrack.enableIllegalStateOnPlay(true)
        say("First")
        waitFor { state.session.lastError?.code == "audio_playback" && server.received("input.cancel_output").size == 1 }
        ShadowAudioTrack.enableIllegalStateOnPlay(false)
        // The second reply's first write is held at the gate.
        gate = CountDownLatch(1)
        say("Second")
        waitFor { played > 0 }
        // Spoken replies are turned off while that write is held; the player is then let go and
        // joined, and the output is cancelled without a drained report.
        openSettingsAndClick("Spoken replies")
        gate!!.countDown()
        player!!.join(10_000)
        waitFor { server.received("input.cancel_output").size == 2 }
        assertEquals(AudioOutputState.STOPPED, state.session.audioOutput)
        assertEquals(0, drained())
    }

    @Test
    fun latestReplyReplaysItsSavedAudioOrIsSpokenAgain() {
        pair()
        say("Once more")
        waitFor { drained() == 1 }
        val once = played
        // Replaying the saved audio writes the same bytes again without a new stream, so played
        // doubles and drained stays at 1.
        compose.onNodeWithTag("latest-reply-voice").performClick()
        waitFor { played == 2 * once && state.session.audioOutput == AudioOutputState.STOPPED }
        assertEquals(1, drained())
        // With Regenerate voice on, the replay asks the server through audio.repeat_last, and the
        // server's new stream drains; played becomes three times one reply.
        openSettingsAndClick("Regenerate voice")
        compose.onNodeWithTag("latest-reply-voice").performClick()
        waitFor { drained() == 2 }
        assertEquals(3 * once, played)
        assertEquals(1, server.received("audio.repeat_last").size)
    }

    @Test
    fun unacknowledgedVoiceTurnIsSentAgainAfterReconnecting() {
        pair()
        allowMicrophone()
        val left = microphone(32_000)
        tapAlice()
        waitFor { left.get() == 0 }
        // Holding the lock keeps the server from acknowledging the submitted turn, so the
        // connection drops while the turn waits for its acknowledgement.
        synchronized(server.lock) {
            tapAlice()
            waitFor { state.session.audioInput == AudioInputState.SUBMITTED_AWAITING_ACK }
            server.dropConnections()
            waitFor { state.session.connection != ConnectionState.READY }
        }
        // Three seconds of main-looper time let the app reconnect and send the turn again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        waitFor { state.lastAliceText.isNotEmpty() }
        assertEquals("Heard 1.00 s of audio (32000 bytes).", state.lastAliceText)
        // A turn_id and stream_id pair from each begin: the resent turn keeps its turn_id but gets
        // a new stream_id.
        val begins = server.received("input.audio.begin").map { it.optString("turn_id") to it.getJSONObject("payload").optString("stream_id") }
        assertEquals(2, begins.size)
        assertEquals(begins[0].first, begins[1].first)
        assertTrue(begins[0].second != begins[1].second)
    }

    @Test
    fun repliesNotShownOrHeardAreFlaggedUntilShown() {
        pair()
        // Playback fails for every reply, so none is ever heard.
        ShadowAudioTrack.enableIllegalStateOnPlay(true)
        say("Hello")
        // The avatar view is showing when the first reply arrives, so that reply is never flagged
        // unread.
        compose.onNodeWithTag("view-avatar").performClick()
        waitFor { state.lastAliceText.isNotEmpty() && !state.unreadResponse }
        // Sent from the chat view, so the reply arrives while the avatar is hidden and is flagged
        // unread.
        say("Again")
        waitFor { state.unreadResponse }
        val messageId = state.lastFinalMessageId
        assertEquals(messageId, state.unreadResponseSnapshot?.messageId)
        // Showing the avatar again clears the flag and marks that message id seen.
        compose.onNodeWithTag("view-avatar").performClick()
        waitFor { !state.unreadResponse }
        assertTrue(session.responseSeen.isSeen(messageId))
        // Its voice never played, so the server flags it on the next connection until it is shown again.
        server.dropConnections()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        waitFor { state.unheardResponsePending }
        // Switching to chat and back shows the avatar view again, which clears the pending flag
        // and sends response.unheard.dismiss for that message.
        compose.onNodeWithTag("view-chat").performClick()
        compose.onNodeWithTag("view-avatar").performClick()
        waitFor { !state.unheardResponsePending && server.received("response.unheard.dismiss").isNotEmpty() }
        assertEquals(messageId, server.payloads("response.unheard.dismiss").single().optString("message_id"))
    }

    @Test
    fun audioOutsideTheActiveStreamAndStaleDrainsAreIgnored() {
        pair()
        fun send(type: String, payload: JSONObject) = server.sendToAll(type, payload)
        // Opens a stream of 16-bit little-endian mono PCM at 24,000 Hz.
        fun begin(stream: String) = send(
            "audio.output.begin",
            JSONObject().put("stream_id", stream).put("encoding", "pcm_s16le").put("sample_rate", 24_000).put("channels", 1).put("sample_width", 2),
        )
        // A 4,800-byte binary frame to every open socket.
        fun frame() = synchronized(server.lock) { server.sockets.forEach { it.ws.send(ByteArray(4_800).toByteString()) } }
        // The test takes a transcript it sees shown as a sign that the messages sent before it
        // were handled.
        fun mark(text: String) {
            send("input.transcript", JSONObject().put("text", text))
            waitFor { state.lastUserText == text }
        }
        frame()
        mark("no stream")
        // A frame sent before any begin is not played.
        assertEquals(0, played)
        begin("out_a")
        frame()
        // An end for a stream that is not the active one is ignored, so the next frame still
        // plays.
        send("audio.output.end", JSONObject().put("stream_id", "out_b"))
        frame()
        send("audio.output.end", JSONObject().put("stream_id", "out_a"))
        waitFor { drained() == 1 }
        // Two 4,800-byte frames of out_a make 9,600 bytes.
        assertEquals(9_600, played)
        // Holds out_c's only frame inside its write, so out_c cannot drain yet.
        gate = CountDownLatch(1)
        begin("out_c")
        frame()
        send("audio.output.end", JSONObject().put("stream_id", "out_c"))
        mark("c ended")
        // The player reports c drained only once d's begin is queued: d begins first, so c's report is stale.
        begin("out_d")
        // Waits up to 10 s for the main looper to have work pending, meaning out_d's begin is
        // queued, before letting the player go.
        val deadline = System.currentTimeMillis() + 10_000
        while (shadowOf(Looper.getMainLooper()).isIdle && System.currentTimeMillis() < deadline) Thread.sleep(5)
        gate!!.countDown()
        player!!.join(10_000)
        mark("d begun")
        // out_c's late drain is not reported, and the output is buffering for out_d.
        assertEquals(1, drained())
        assertEquals(AudioOutputState.BUFFERING, state.session.audioOutput)
    }

    @Test
    fun regeneratedVoiceForAStaleRequestIsRefused() {
        pair()
        openSettingsAndClick("Regenerate voice")
        say("Say it again")
        waitFor { drained() == 1 }
        val once = played
        // Holding the lock keeps the server from answering the repeat request until the request's
        // timeout has passed on the main looper.
        synchronized(server.lock) {
            compose.onNodeWithTag("latest-reply-voice").performClick()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(VoiceRepeatPolicy.REQUEST_TIMEOUT_MS))
        }
        waitFor { server.received("input.cancel_output").isNotEmpty() }
        // Once the lock is released, the late regenerated audio is refused by cancelling it under
        // the repeat request's id.
        val refusal = server.payloads("input.cancel_output").single()
        assertEquals(server.received("audio.repeat_last").single().optString("id"), refusal.optString("repeat_request_id"))
        // None of the refused audio was played, and no second drain was reported.
        assertEquals(once, played)
        assertEquals(1, drained())
    }
}

/** Taps Alice's portrait. */
internal fun AppTest.tapAlice() = compose.onNodeWithTag("alice-avatar").performTouchInput { click() }

/** Sends [text] from the chat view's composer. */
internal fun AppTest.say(text: String) {
    // The composer is on the chat view, so that view is opened first.
    compose.onNodeWithTag("view-chat").performClick()
    compose.onNodeWithTag("message-input").performTextReplacement(text)
    compose.onNodeWithTag("send").performClick()
}

/** Taps Alice once so the app asks for the microphone, and allows it. */
internal fun AppTest.allowMicrophone() {
    tapAlice()
    allowAskedPermission()
}

/** Answers the app's last permission request as the system dialog does when the person allows it. */
internal fun AppTest.allowAskedPermission() {
    val ask = shadowOf(compose.activity).lastRequestedPermission
    // Grants in the shadow app as well, so permission checks pass, before answering the activity's
    // callback.
    shadowOf(app).grantPermissions(*ask.requestedPermissions)
    val granted = IntArray(ask.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED }
    compose.activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, granted)
}

/** Gives the microphone [bytes] of silence, then reads return [after]; returns what is left to read. */
internal fun microphone(bytes: Int, after: Int = 0): AtomicInteger = AtomicInteger(bytes).also { left ->
    ShadowAudioRecord.setSourceProvider {
        object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                val n = minOf(sizeInBytes, left.get())
                // With nothing left, the read sleeps 5 ms before returning after, which keeps a
                // reading loop from spinning. For example, microphone(3_200, after =
                // ERROR_INVALID_OPERATION) gives up to 3,200 bytes and then that error on every
                // read.
                if (n == 0) Thread.sleep(5) else left.addAndGet(-n)
                return if (n == 0) after else n
            }
        }
    }
}
