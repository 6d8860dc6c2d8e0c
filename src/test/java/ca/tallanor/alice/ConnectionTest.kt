package ca.tallanor.alice

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import ca.tallanor.alice.aep.ConnectionState
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ConnectionTest : AppTest() {
    /**
     * This is a getter, so it is read afresh from the session state on every access and each
     * waitFor condition sees the latest value.
     */
    private val connection get() = state.session.connection

    /**
     * Moves the main looper's clock forward by [seconds] and runs what was posted for that span;
     * the heartbeat, backoff and hello timers below are driven this way.
     */
    private fun advance(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * Matches by substring, so a node holding more text around [text] still counts. It scrolls
     * first because settings rows can sit below the fold.
     */
    private fun shown(text: String) = compose.onNodeWithText(text, substring = true).performScrollTo().assertIsDisplayed()

    @Test
    fun theHeartbeatMeasuresThePingRoundTrip() {
        pair()
        // The heartbeat's reply comes back over the socket, so the round trip is awaited rather
        // than asserted right after the clock moves.
        advance(30)
        waitFor { state.session.lastPingRttMs != null }
        toggleSettings()
        // The expected text is built from the measured value, so this checks that the settings
        // view shows what the state holds.
        shown("Ping: ${state.session.lastPingRttMs} ms")
    }

    @Test
    fun reconnectsAfterTheServerDropsTheSocket() {
        pair()
        server.dropConnections()
        waitFor { connection == ConnectionState.RECONNECTING }
        // Three seconds of looper time cover the reconnect backoff; waitFor then lets the new
        // handshake finish.
        advance(3)
        waitFor { connection == ConnectionState.READY }
        // Two hellos: one from pairing and one from the single reconnect.
        assertEquals(2, server.received("client.hello").size)
    }

    @Test
    fun aRefusedTokenIsReportedAndNotRetriedAndTheHeaderReconnects() {
        pair()
        // Set before the drop so that the reconnect attempt is the one that meets HTTP 401.
        server.refuseTokens = true
        server.dropConnections()
        waitFor { connection == ConnectionState.FAILED }
        // A full minute of looper time with no change shows that a refused token is not retried on
        // a timer.
        advance(60)
        assertEquals(ConnectionState.FAILED, connection)
        toggleSettings()
        shown("Last error: unauthorized: HTTP 401")
        shown("server refused the connection: HTTP 401")
        toggleSettings()
        // Accepted again before the header tap, which is what starts the new attempt here.
        server.refuseTokens = false
        compose.onNodeWithTag("connection-header").performClick()
        waitFor { connection == ConnectionState.READY }
    }

    @Test
    fun unpairingFromSettingsReturnsToThePairingForm() {
        pair()
        toggleSettings()
        click("Unpair")
        // Both must hold: the token is gone from state, and the server has no socket left open.
        waitFor { !state.tokenPresent && server.sockets.isEmpty() }
        assertEquals(ConnectionState.DISCONNECTED, connection)
        // The stored profile is checked as well, so unpairing reaches what was saved and not only
        // the in-memory state.
        assertNull(app.container.profileStore.load().second)
        toggleSettings()
        compose.onNodeWithText("Pairing code").assertIsDisplayed()
    }

    @Test
    fun settingsSaveTheProfileAndSayWhenItIsRefused() {
        pair()
        toggleSettings()
        compose.onNodeWithText("Label").performTextReplacement("Kitchen phone")
        compose.onNodeWithText("Conversation").performTextReplacement("Kitchen")
        click("Save profile")
        shown("Profile saved")
        // Saving reconnects with the new profile, so a second hello is awaited; its conversation
        // arrives lower-cased ("Kitchen" becomes "kitchen").
        waitFor { connection == ConnectionState.READY && server.received("client.hello").size == 2 }
        assertEquals("kitchen", server.received("client.hello").last().getString("conversation"))
        assertEquals("Kitchen phone", state.profile.label)
        // A name with a space is refused, and the refusal shows both as a status line and as the
        // last error.
        compose.onNodeWithText("Conversation").performTextReplacement("no spaces")
        click("Save profile")
        shown("Profile not saved")
        shown("Last error: profile_refused: Alice conversation name is invalid")
    }

    @Test
    fun aServerUrlTheConnectionRejectsFailsIt() {
        pair()
        // Writes a server value made of httpUrl plus a path straight into the saved preferences,
        // past the settings form; Reconnect then reads it.
        app.getSharedPreferences("alice_profile", Context.MODE_PRIVATE).edit()
            .putString("server", server.httpUrl + "/aep/v1").commit()
        toggleSettings()
        click("Reconnect")
        // Checked right after the click with no waitFor, so the URL is rejected before any socket
        // work.
        assertEquals(ConnectionState.FAILED, connection)
        assertEquals("invalid_server_url", state.session.lastError?.code)
    }

    @Test
    fun aHelloThatNeverComesReconnectsAfterTenSeconds() {
        // The server takes the hello but sends no answer, which holds the session in HANDSHAKING.
        server.answerHello = false
        submitPairing()
        waitFor { connection == ConnectionState.HANDSHAKING && server.received("client.hello").size == 1 }
        // Answering again now only affects the next attempt; the hello already sent stays
        // unanswered.
        server.answerHello = true
        // Five plus five seconds: the session is still handshaking at 5 s and reconnecting at 10
        // s, so the hello timeout falls between the two.
        advance(5)
        assertEquals(ConnectionState.HANDSHAKING, connection)
        advance(5)
        assertEquals(ConnectionState.RECONNECTING, connection)
        // Three more seconds cover the backoff, and the fresh hello is answered.
        advance(3)
        waitFor { connection == ConnectionState.READY }
    }
}
