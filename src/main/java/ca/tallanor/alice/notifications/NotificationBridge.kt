package ca.tallanor.alice.notifications

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import ca.tallanor.alice.data.CredentialStore
import ca.tallanor.alice.data.ProfileStore
import ca.tallanor.alice.net.PairingClient
import java.io.File
import java.net.URI
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Queues normalized notifications in a JSON-lines file under filesDir and uploads them to the
 * paired server with `POST /aep/v1/notifications`. Queue writes and uploads run on one background
 * thread; an upload drops the batch it sent only when the server accepts it.
 */
class NotificationBridge(context: Context) {
    private val appContext = context.applicationContext
    private val profileStore = ProfileStore(appContext, CredentialStore(appContext))
    private val queueFile = File(appContext.filesDir, "notification-queue.jsonl")
    private val worker = Executors.newSingleThreadExecutor()
    private val http = OkHttpClient.Builder().callTimeout(30, TimeUnit.SECONDS).build()
    @Volatile private var lastUploadAtMs: Long? = null
    @Volatile private var lastError: String? = null
    private val uploadsEnded = MutableStateFlow(0)

    /** Counts ended uploads, so a shown [status] can be read again when one ends. */
    val uploads: StateFlow<Int> = uploadsEnded

    /** Called by the listener; queues [notification] and uploads. */
    fun enqueue(notification: NormalizedNotification) {
        worker.execute {
            // Only the newest MAX_QUEUED entries are kept while the server can't be reached.
            writeQueue((readQueue() + notification.toJson().toString()).takeLast(MAX_QUEUED))
            upload()
        }
    }

    fun scheduleUploadIfPending() {
        worker.execute { if (readQueue().isNotEmpty()) upload() }
    }

    /** Queues a synthetic notification from this app, marked as a test, and uploads it. */
    fun enqueueTestNotification() {
        val eventId = "notif_test_${UUID.randomUUID()}"
        val hash = MessageDigest.getInstance("SHA-256").digest(eventId.toByteArray()).joinToString("") { "%02x".format(it) }
        val now = System.currentTimeMillis()
        enqueue(
            NormalizedNotification(
                eventId = eventId,
                notificationKey = "alice_test|$eventId",
                postedAtUnixMs = now,
                alertedAtUnixMs = now,
                alerted = true,
                packageName = appContext.packageName,
                app = "Alice (test)",
                category = null,
                isConversation = false,
                conversation = null,
                sender = null,
                title = "Alice notification bridge test",
                text = "Test notification sent from Alice's settings.",
                messages = emptyList(),
                replyAvailable = false,
                contentHash = "sha256:$hash",
            ),
        )
    }

    fun status(): NotificationBridgeStatus {
        val manager = appContext.getSystemService(NotificationManager::class.java)
        return NotificationBridgeStatus(
            listenerAccessGranted = manager.isNotificationListenerAccessGranted(
                ComponentName(appContext, AliceNotificationListener::class.java),
            ),
            listenerConnected = AliceNotificationListener.isConnected,
            pendingCount = readQueue().size,
            lastUploadAtMs = lastUploadAtMs,
            lastError = lastError,
        )
    }

    /** Runs on [worker]: sends batches until the queue is empty or a batch fails. */
    private fun upload() {
        // Only this thread changes the queue, so it is read once.
        var queue = readQueue()
        while (queue.isNotEmpty()) {
            val batch = queue.take(BATCH)
            val error = runCatching { send(batch) }.getOrElse { it.message ?: it.javaClass.simpleName }
            if (error != null) {
                lastError = error
                break
            }
            queue = queue.drop(batch.size)
            writeQueue(queue)
            lastUploadAtMs = System.currentTimeMillis()
            lastError = null
        }
        uploadsEnded.value++
    }

    /** Returns null when the server accepted [batch], else what went wrong. */
    private fun send(batch: List<String>): String? {
        val (profile, token) = profileStore.load()
        if (token.isNullOrBlank()) return "Not paired"
        val body = JSONObject()
            .put("v", 1)
            .put("device_id", profile.deviceId)
            .put("notifications", JSONArray(batch.map(::JSONObject)))
        val request = Request.Builder()
            .url(uploadUrl(profile.serverUrl))
            .header("Authorization", "Bearer $token")
            .header("Cache-Control", "no-store")
            .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
        http.newCall(request).execute().use { response ->
            val json = runCatching { JSONObject(response.body.string()) }.getOrNull()
            if (!response.isSuccessful) return "Notification upload failed (HTTP ${response.code})"
            if (json?.optBoolean("ok") != true || !json.has("accepted")) return "Notification upload was not accepted"
            return null
        }
    }

    /** The pairing endpoint's origin (the same checks on the ws:// or wss:// URL) with this route. */
    private fun uploadUrl(serverUrl: String): String =
        URI(PairingClient.pairClaimUrl(serverUrl)).resolve("/aep/v1/notifications").toString()

    @Synchronized
    private fun readQueue(): List<String> =
        if (queueFile.exists()) queueFile.readLines().filter(String::isNotBlank) else emptyList()

    /** Writes a temporary file and renames it over the queue, so a crash can't leave half a file. */
    @Synchronized
    private fun writeQueue(lines: List<String>) {
        val temp = File(queueFile.path + ".tmp")
        temp.writeText(lines.joinToString("") { "$it\n" })
        check(temp.renameTo(queueFile)) { "Could not write the notification queue" }
    }

    private companion object {
        const val MAX_QUEUED = 500
        const val BATCH = 50
    }
}
