/*
 * Tests pairing from the pairing form and from a link handed to MainActivity. Results are read
 * from AppTest's shared state and from what the server received. An empty field is caught on the
 * device without starting a pairing, while an unknown code reaches the server and its error text
 * is shown. The link test first delivers a shortened link, then the whole one, both through
 * onNewIntent on the running activity.
 */
package ca.tallanor.alice

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.platform.app.InstrumentationRegistry
import ca.tallanor.alice.aep.ConnectionState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PairingTest : AppTest() {
    @Test
    fun pairsWithACodeAndHandshakes() {
        pair()
        assertTrue(state.tokenPresent)
        assertEquals(server.url, state.profile.serverUrl)
        assertEquals(ConnectionState.READY, state.session.connection)
        // The handshake's client.hello reached the server, not just a stored token.
        assertTrue(server.received("client.hello").isNotEmpty())
    }

    @Test
    fun anEmptyFieldIsCheckedAndARefusedCodeShowsTheServersError() {
        // Only the URL is filled, so the check fails before any request is made.
        compose.onNodeWithTag("pair-server-url").performTextReplacement(server.url)
        compose.onNodeWithText("Pair").performClick()
        compose.onNodeWithTag("pairing-error").assertTextEquals("Enter the server URL and the pairing code.")
        assertFalse(state.pairingInProgress)
        // A code the server does not know, so the refusal and its message come from the server.
        compose.onNodeWithTag("pair-code").performTextReplacement("12-34-56")
        compose.onNodeWithText("Pair").performClick()
        waitFor { state.pairingError != null }
        compose.onNodeWithTag("pairing-error").assertTextEquals("The pairing code is unknown or already used")
        assertFalse(state.tokenPresent)
    }

    @Test
    fun pairsWithALinkDeliveredToTheActivity() {
        val link = server.newPairingLink()
        // The manifest resolves a VIEW intent for the link to MainActivity.
        assertEquals(MainActivity::class.java.name, app.packageManager.resolveActivity(view(link), 0)?.activityInfo?.name)
        // Dropping everything from &secret= on leaves the link without its secret, which the app
        // reports as incomplete.
        deliver(link.substringBefore("&secret="))
        waitFor { state.pairingError != null }
        compose.onNodeWithTag("pairing-error").assertTextEquals("The pairing link is incomplete")
        deliver(link)
        waitFor { state.session.connection == ConnectionState.READY }
        assertEquals(server.url, state.profile.serverUrl)
    }

    private fun view(link: String) = Intent(Intent.ACTION_VIEW, Uri.parse(link))

    /**
     * Hands the link to the running activity as a singleTop activity receives it, then gives the
     * activity back its first intent, by which the test rule knows it when closing it.
     */
    private fun deliver(link: String) = compose.runOnUiThread {
        val activity = compose.activity
        val first = activity.intent
        // Runs onNewIntent on the existing activity without launching a new one.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, view(link))
        activity.intent = first
    }
}
