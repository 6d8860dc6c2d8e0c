// A stand-in for the assistant server, which can't be had here. It speaks the app's protocol
// (PROTOCOL.md) on 127.0.0.1 and answers from what it is sent: no canned replies.
package ca.tallanor.alice.stubs

import java.io.IOException
import java.net.InetAddress
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Locale
import java.util.UUID
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.internal.ws.RealWebSocket
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

/**
 * The assistant server's stand-in, on 127.0.0.1 and a free port: pairing, images, music manifests
 * and notifications over HTTP, and AEP/1 over the WebSocket at [url] (see [StandInSocket] and
 * [StandInConversation]). Everything lives in memory and every handler runs under [lock].
 *
 * Pairing codes and links are minted with [newPairingCode] and [newPairingLink], and each can be
 * claimed once. Every route but `/pair/claim` and the music manifests (whose unguessable token is
 * the credential, as the app's music player sends no header) needs a token it issued.
 */
class AliceStandInServer {
    private val server = MockWebServer()
    private val host = InetAddress.getByName("127.0.0.1")
    private val random = SecureRandom()
    internal val lock = Any()
    internal val principalId = newId("principal")
    internal val epoch = newId("epoch")
    internal val sockets = mutableListOf<StandInSocket>()
    private val conversations = mutableMapOf<String, StandInConversation>()
    private val codes = mutableSetOf<String>()
    private val secrets = mutableMapOf<String, String>()
    private val devices = mutableMapOf<String, String>()
    private val images = mutableMapOf<String, Image>()
    private val manifests = mutableMapOf<String, List<ByteArray>>()
    private val claims = mutableMapOf<String, Int>()
    internal val receivedLog = mutableListOf<JSONObject>()
    private val notificationLog = mutableListOf<JSONObject>()
    internal var home: JSONObject = JSONObject().apply {
        listOf("label", "address", "city", "region", "postal_code", "country", "timezone").forEach { put(it, "") }
    }
    internal var primaryDevice: String? = null

    private class Image(val conversation: String, val type: String, val bytes: ByteArray)

    /** False makes the server ignore client.hello, so the client's handshake timeout shows. */
    @Volatile var answerHello = true

    /** True makes the server act on what it is sent but lose all it sends, as a link losing its downstream would. */
    @Volatile var silent = false
    /** True makes the server refuse every token it issued with 401, as if it had revoked them. */
    @Volatile var refuseTokens = false

    /** The AEP WebSocket URL, `ws://127.0.0.1:PORT/aep/v1`: the app's server URL. */
    val url: String get() = "ws://${host.hostAddress}:${server.port}/aep/v1"

    /** The same host and port over HTTP. */
    val httpUrl: String get() = "http://${host.hostAddress}:${server.port}"

    fun start(): AliceStandInServer {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = synchronized(lock) { route(request) }
        }
        server.start(host, 0)
        return this
    }

    fun shutdown() {
        dropConnections()
        server.close()
    }

    /**
     * Cuts every open WebSocket without a close frame, as a network drop would, so the app's
     * reconnect can be seen. (A server-side socket has no call to cancel, so OkHttp's own failure
     * path closes it.)
     */
    fun dropConnections() = synchronized(lock) {
        sockets.toList().forEach { (it.ws as RealWebSocket).failWebSocket(IOException("Dropped by the stand-in"), null, false) }
    }

    /** Pushes a server message to every socket past its hello (its own conversation in the envelope). */
    fun sendToAll(type: String, payload: JSONObject, turnId: String? = null) = synchronized(lock) {
        sockets.filter { it.conversation != null }.forEach { it.send(type, turnId, payload) }
    }

    /** A six-digit code for `/pair/claim`, good for one claim. */
    fun newPairingCode(): String = synchronized(lock) {
        String.format(Locale.ROOT, "%06d", random.nextInt(1_000_000)).also { codes += it }
    }

    /** An `aliceassistant://pair` link with a pairing id and secret, good for one claim. */
    fun newPairingLink(): String = synchronized(lock) {
        val pairingId = newId("pair")
        val secret = UUID.randomUUID().toString().replace("-", "")
        secrets[pairingId] = secret
        "aliceassistant://pair?server=${URLEncoder.encode(url, "UTF-8")}&pairing_id=$pairingId&secret=$secret"
    }

    /** Pairs a device without a claim, as a finished pairing would, and returns its token. */
    fun issueToken(deviceId: String): String = synchronized(lock) { newId("tok").also { devices[it] = deviceId } }

    /** Every JSON message the clients sent, oldest first. */
    val received: List<JSONObject> get() = synchronized(lock) { receivedLog.toList() }

    /** Those of one type. */
    fun received(type: String): List<JSONObject> = received.filter { it.optString("type") == type }

    /** The payloads of those of one type. */
    fun payloads(type: String): List<JSONObject> = received(type).map { it.optJSONObject("payload") ?: JSONObject() }

    /** The payloads of the command.result messages received. */
    val commandResults: List<JSONObject> get() = payloads("command.result")

    /** The payload of the last context.update. */
    val lastContext: JSONObject? get() = payloads("context.update").lastOrNull()

    /** The home location as last saved with location.config.update. */
    val homeLocation: JSONObject get() = synchronized(lock) { home }

    /** The notifications posted to /aep/v1/notifications, one object each. */
    val notifications: List<JSONObject> get() = synchronized(lock) { notificationLog.toList() }

    /** A conversation's history rows, oldest first. */
    fun history(conversation: String = "primary"): List<JSONObject> =
        synchronized(lock) { conversation(conversation).messages.toList() }

    /** The bytes of an uploaded image. */
    fun image(imageId: String): ByteArray? = synchronized(lock) { images[imageId]?.bytes }

    internal fun conversation(name: String) = conversations.getOrPut(name) { StandInConversation(this, name) }

    /** Makes a manifest of three short WAV tones and returns its URL; its track_count says [claimedTracks]. */
    internal fun newManifest(claimedTracks: Int = 3): String {
        val token = UUID.randomUUID().toString().replace("-", "")
        manifests[token] = listOf(262.0, 330.0, 392.0).map { StandInTones.wav(StandInTones.pcm(it, 2000, 22_050), 22_050) }
        claims[token] = claimedTracks
        return "$httpUrl$MANIFESTS$token"
    }

    internal fun envelope(type: String, conversation: String, turnId: String?, payload: JSONObject): String =
        JSONObject().put("v", 1).put("id", newId("evt")).put("type", type).put("conversation", conversation)
            .apply { if (turnId != null) put("turn_id", turnId) }
            .put("payload", payload).toString()

    private fun route(request: RecordedRequest): MockResponse {
        val path = request.url.encodedPath
        if (request.method == "POST" && path == "/pair/claim") return claim(request)
        if (request.method == "GET" && path.startsWith(MANIFESTS)) return media(request, path.removePrefix(MANIFESTS).split("/"))
        val deviceId = request.headers["Authorization"]?.takeIf { it.startsWith("Bearer ") }?.let { devices[it.substring(7)] }
            ?.takeUnless { refuseTokens } ?: return error(401, "unauthorized", "A paired device's bearer token is required")
        val conversation = request.url.queryParameter("conversation")
        return when {
            path == "/aep/v1" && request.headers["Upgrade"].equals("websocket", ignoreCase = true) ->
                MockResponse.Builder().webSocketUpgrade(StandInSocket(this, deviceId)).build()
            path == "/aep/v1/images" && request.method == "POST" && conversation != null -> storeImage(request, conversation)
            path.startsWith("/aep/v1/images/") && request.method == "GET" -> {
                val parts = path.removePrefix("/aep/v1/images/").split("/")
                val image = images[parts[0]]?.takeIf { it.conversation == conversation && parts.drop(1) in listOf(emptyList(), listOf("thumbnail")) }
                    ?: return error(404, "image_not_found", "No such image in this conversation")
                // The stand-in's thumbnail is the stored image itself.
                MockResponse.Builder().setHeader("Content-Type", image.type).body(Buffer().write(image.bytes)).build()
            }
            path == "/aep/v1/notifications" && request.method == "POST" -> storeNotifications(request)
            else -> error(404, "not_found", "No route for ${request.method} $path")
        }
    }

    private fun claim(request: RecordedRequest): MockResponse {
        val body = runCatching { JSONObject(request.body?.utf8().orEmpty()) }.getOrNull()
        val deviceId = body?.optJSONObject("device")?.optString("id").orEmpty()
        if (body == null || body.optInt("v") != 1 || deviceId.isBlank()) {
            return error(400, "invalid_request", "A claim needs v 1 and a device id")
        }
        val code = body.optString("code")
        val pairingId = body.optString("pairing_id")
        val claimed = if (code.isNotEmpty()) {
            codes.remove(code)
        } else {
            pairingId.isNotEmpty() && secrets[pairingId] == body.optString("secret") && secrets.remove(pairingId) != null
        }
        if (!claimed) return error(403, "invalid_pairing_code", "The pairing code is unknown or already used")
        val label = body.getJSONObject("device").optString("label").ifBlank { "Android phone" }
        return json(
            200,
            JSONObject().put("ok", true).put("device_id", deviceId).put("token", issueToken(deviceId))
                .put("principal_id", principalId).put("conversations", JSONArray(listOf("primary")))
                .put("capabilities", JSONArray(CAPABILITIES)).put("label", label),
        )
    }

    private fun storeImage(request: RecordedRequest, conversation: String): MockResponse {
        val bytes = request.body?.toByteArray() ?: ByteArray(0)
        val type = request.headers["Content-Type"].orEmpty().substringBefore(';').trim()
        if (bytes.isEmpty() || type !in setOf("image/png", "image/jpeg")) {
            return error(400, "invalid_image", "Send a PNG or JPEG body")
        }
        val id = newId("img")
        images[id] = Image(conversation, type, bytes)
        return json(201, JSONObject().put("image_id", id).put("bytes", bytes.size).put("content_type", type))
    }

    private fun media(request: RecordedRequest, parts: List<String>): MockResponse {
        val tracks = manifests[parts[0]] ?: return error(404, "manifest_not_found", "No such manifest")
        if (parts.size == 1) {
            return json(
                200,
                JSONObject().put("version", 1).put("track_count", claims[parts[0]]).put(
                    "tracks",
                    JSONArray(
                        tracks.mapIndexed { index, wav ->
                            JSONObject().put("id", index + 1).put("stream_url", "$httpUrl$MANIFESTS${parts[0]}/tracks/${index + 1}")
                                .put("cache_key", "alice-phone-v1:" + sha256(wav)).put("title", "Tone ${index + 1}")
                                .put("artist", "Alice stand-in").put("album", "Test tones")
                        },
                    ),
                ),
            )
        }
        val wav = parts.takeIf { it.size == 3 && it[1] == "tracks" }?.get(2)?.toIntOrNull()?.let { tracks.getOrNull(it - 1) }
            ?: return error(404, "track_not_found", "No such track")
        return ranged(request.headers["Range"], wav)
    }

    /** Serves WAV bytes whole (200) or the one range asked for (206). */
    private fun ranged(range: String?, bytes: ByteArray): MockResponse {
        val response = MockResponse.Builder().setHeader("Content-Type", "audio/wav").setHeader("Accept-Ranges", "bytes")
        val (from, to) = range?.let { Regex("bytes=(\\d*)-(\\d*)").matchEntire(it.trim()) }?.destructured
            ?.takeIf { (from, to) -> from.isNotEmpty() || to.isNotEmpty() }
            ?: return response.body(Buffer().write(bytes)).build()
        val start = if (from.isEmpty()) (bytes.size - to.toInt()).coerceAtLeast(0) else from.toInt()
        val end = if (from.isEmpty() || to.isEmpty()) bytes.size - 1 else minOf(to.toInt(), bytes.size - 1)
        if (start > end) return response.code(416).setHeader("Content-Range", "bytes */${bytes.size}").build()
        return response.code(206).setHeader("Content-Range", "bytes $start-$end/${bytes.size}")
            .body(Buffer().write(bytes, start, end - start + 1)).build()
    }

    private fun storeNotifications(request: RecordedRequest): MockResponse {
        val list = runCatching { JSONObject(request.body?.utf8().orEmpty()) }.getOrNull()
            ?.takeIf { it.optInt("v") == 1 }?.optJSONArray("notifications")
            ?: return error(400, "invalid_request", "Expected {v: 1, device_id, notifications: [...]}")
        for (i in 0 until list.length()) notificationLog += list.getJSONObject(i)
        return json(200, JSONObject().put("ok", true).put("accepted", list.length()))
    }

    private fun json(code: Int, body: JSONObject) =
        MockResponse.Builder().code(code).setHeader("Content-Type", "application/json").body(body.toString()).build()

    private fun error(code: Int, error: String, message: String) = json(
        code,
        JSONObject().put("ok", false).put("error", JSONObject().put("code", error).put("message", message).put("retryable", false)),
    )

    private fun sha256(bytes: ByteArray) =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it.toInt() and 0xff) }

    internal companion object {
        const val MANIFESTS = "/v1/media/manifests/"
        val CAPABILITIES = listOf("conversation.reasoning", "audio.repeat.bound", "conversation.history", "images", "commands")

        fun newId(prefix: String) = prefix + "_" + UUID.randomUUID().toString().replace("-", "")
    }
}

/** Starts the stand-in for manual use and prints how to pair with it. */
fun main() {
    val server = AliceStandInServer().start()
    println("Alice stand-in server: ${server.url}")
    println("Pairing code: ${server.newPairingCode()}")
    println("Pairing link: ${server.newPairingLink()}")
    Thread.currentThread().join()
}
