/*
 * Wraps one OkHttp WebSocket to an AEP server. connect checks the URL, cancels any earlier socket
 * and opens a new one with a bearer token. The new socket's callbacks reach the Listener only
 * while its generation is still the latest. Sends and queue size use whatever socket is current,
 * giving false or zero when there is none.
 */
package ca.tallanor.alice.net

import ca.tallanor.alice.BuildConfig
import ca.tallanor.alice.data.AliceProfile
import java.net.URI
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString

class AepConnection(
    private val client: OkHttpClient,
    private val listener: Listener
) {
    @Volatile private var socket: WebSocket? = null
    // Bumped on every connect/close/cancel so callbacks from superseded sockets are ignored.
    @Volatile private var generation = 0L

    interface Listener {
        fun onSocketOpen()
        fun onText(text: String)
        fun onBinary(bytes: ByteArray)
        fun onClosing(code: Int, reason: String)
        fun onFailure(message: String, throwable: Throwable?)
    }

    @Synchronized
    fun connect(profile: AliceProfile, token: String): Result<Unit> = runCatching {
        validateUrl(profile.serverUrl)
        val old = socket
        // The generation is bumped before the old socket is cancelled, so any callback that cancel
        // triggers on the old socket is ignored.
        generation += 1
        val currentGeneration = generation
        socket = null
        old?.cancel()
        val request = Request.Builder()
            .url(profile.serverUrl)
            .header("Authorization", "Bearer $token")
            .build()
        socket = client.newWebSocket(request, object : WebSocketListener() {
            // Each socket's callbacks capture the generation from when it was created; if connect
            // made it 3 and close then made it 4, late callbacks from that socket are dropped.
            private fun current(): Boolean = generation == currentGeneration
            override fun onOpen(webSocket: WebSocket, response: Response) {
                if (current()) listener.onSocketOpen()
            }
            override fun onMessage(webSocket: WebSocket, text: String) {
                if (current()) listener.onText(text)
            }
            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                if (current()) listener.onBinary(bytes.toByteArray())
            }
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                if (current()) listener.onClosing(code, reason)
            }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                if (current()) {
                    // A failed handshake's HTTP status wins, then the throwable's message, then a
                    // fixed text.
                    val message = response?.let { "HTTP ${it.code}: ${it.message}" } ?: t.message ?: "WebSocket failure"
                    listener.onFailure(message, t)
                }
            }
        })
    }

    /**
     * These are false when no socket is open or when send refuses the message.
     */
    fun sendJson(text: String): Boolean = socket?.send(text) == true
    fun sendBinary(bytes: ByteArray): Boolean = socket?.send(bytes.toByteString()) == true
    fun queueSizeBytes(): Long = socket?.queueSize() ?: 0L

    @Synchronized
    fun close(code: Int = 1000, reason: String = "client close") {
        generation += 1
        val old = socket
        socket = null
        // Because the generation was already bumped, this socket's onClosing is never forwarded.
        old?.close(code, reason)
    }

    @Synchronized
    fun cancel() {
        generation += 1
        val old = socket
        socket = null
        old?.cancel()
    }

    private fun validateUrl(url: String) {
        // An unparsable URL gives a null scheme, which fails the check below.
        val uri = runCatching { URI(url.trim()) }.getOrNull()
        val scheme = uri?.scheme?.lowercase()
        require(scheme == "wss" || (BuildConfig.DEBUG && scheme == "ws")) {
            if (BuildConfig.DEBUG) "AEP URL must use ws:// or wss://" else "Release builds require wss://"
        }
        require(!uri?.host.isNullOrBlank()) { "AEP URL needs a host" }
    }
}
