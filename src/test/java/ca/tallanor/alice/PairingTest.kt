package ca.tallanor.alice

import ca.tallanor.alice.aep.ConnectionState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class PairingTest : AppTest() {
    @Test
    fun pairsWithACodeAndHandshakes() {
        pair()
        assertTrue(state.tokenPresent)
        assertEquals(server.url, state.profile.serverUrl)
        assertEquals(ConnectionState.READY, state.session.connection)
        assertTrue(server.received("client.hello").isNotEmpty())
    }
}
