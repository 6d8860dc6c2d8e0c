package ca.tallanor.alice

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import ca.tallanor.alice.aep.ConnectionState
import ca.tallanor.alice.stubs.AliceStandInServer
import ca.tallanor.alice.stubs.AndroidKeyStoreStandIn
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import org.robolectric.RobolectricTestRunner

/**
 * The app as it starts from its manifest (AliceApplication, then MainActivity), driven through its
 * own screen against the stand-in server.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    lateinit var server: AliceStandInServer

    val app: AliceApplication get() = ApplicationProvider.getApplicationContext()
    val session: AliceSession get() = app.container.session
    val state: AliceAppState get() = session.state.value

    @Before
    fun startServer() {
        AndroidKeyStoreStandIn.install()
        server = AliceStandInServer().start()
    }

    @After
    fun stopServer() {
        server.shutdown()
    }

    /**
     * Waits until [condition] holds, running the main looper in between: the session's socket and
     * IO work posts its results there.
     */
    fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            compose.waitForIdle()
            if (condition()) return
            if (System.currentTimeMillis() > deadline) throw AssertionError("Timed out; state: $state")
            Thread.sleep(20)
        }
    }

    /** Pairs through the pairing form with a code the server minted, and waits for the handshake. */
    fun pair() {
        submitPairing()
        waitFor { state.session.connection == ConnectionState.READY }
    }

    /** Fills the pairing form with the server's URL and a code it minted, and presses Pair. */
    fun submitPairing() {
        compose.onNodeWithTag("pair-server-url").performTextReplacement(server.url)
        compose.onNodeWithTag("pair-code").performTextReplacement(server.newPairingCode())
        compose.onNodeWithText("Pair").performClick()
    }

    /** Opens the settings view, or closes it when it is open. */
    fun toggleSettings() = compose.onNodeWithTag("settings-button").performClick()

    /** Scrolls to the node showing [text] and clicks it. */
    fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()
}
