/*
 * Claims a device pairing by POSTing JSON to the server's /pair/claim endpoint, using either a
 * numeric code or a pairing id plus secret. Both public methods funnel into claim, which builds
 * the payload, runs the blocking call on the IO dispatcher and parses the reply into a
 * PairingResult. An unparsable body, an error status or a false ok flag becomes a
 * PairingException. pairClaimUrl turns the ws/wss server URL into the http(s) endpoint.
 */
package ca.tallanor.alice.net

import ca.tallanor.alice.BuildConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.net.URI
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * One-shot pairing claim against the server's `/pair/claim` endpoint.
 */
class PairingClient(
    client: OkHttpClient,
) {
    /**
     * newBuilder keeps the caller's connection pool but overrides the timeouts for pairing only;
     * callTimeout caps the whole call at 20 seconds.
     */
    private val pairingHttp = client.newBuilder()
        .callTimeout(20, TimeUnit.SECONDS)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .build()

    suspend fun claimWithCode(
        serverUrl: String,
        code: String,
        deviceId: String,
        label: String,
    ): PairingResult = claim(
        serverUrl = serverUrl,
        deviceId = deviceId,
        label = label,
        code = code,
    )

    suspend fun claimWithSecret(
        serverUrl: String,
        pairingId: String,
        secret: String,
        deviceId: String,
        label: String,
    ): PairingResult = claim(
        serverUrl = serverUrl,
        deviceId = deviceId,
        label = label,
        pairingId = pairingId,
        secret = secret,
    )

    /**
     * Null or blank credentials are simply left out of the payload, so nothing here checks that a
     * usable combination was sent.
     */
    private suspend fun claim(
        serverUrl: String,
        deviceId: String,
        label: String,
        code: String? = null,
        pairingId: String? = null,
        secret: String? = null,
    ) = withContext(Dispatchers.IO) {
        // A bad URL throws IllegalArgumentException here, not PairingException.
        val url = pairClaimUrl(serverUrl)
        val payload = JSONObject()
            .put("v", 1)
            .put("device", JSONObject()
                .put("id", deviceId)
                .put("label", label)
                .put("kind", "android"))
        // Only digits are sent, so "123-456" becomes "123456"; a code with no digits sends an
        // empty string.
        if (!code.isNullOrBlank()) payload.put("code", code.filter(Char::isDigit))
        if (!pairingId.isNullOrBlank()) payload.put("pairing_id", pairingId)
        if (!secret.isNullOrBlank()) payload.put("secret", secret)
        val request = Request.Builder()
            .url(url)
            .header("Cache-Control", "no-store")
            .post(payload.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
        pairingHttp.newCall(request).execute().use { response ->
            val body = response.body.string()
            // The body is parsed before the status check so error replies can still supply their
            // error object; a non-JSON body always yields invalid_response.
            val json = try {
                JSONObject(body)
            } catch (_: Throwable) {
                throw PairingException("invalid_response", "Alice pairing returned an invalid response")
            }
            // Both an HTTP success and ok:true are required, so a 200 with ok:false still fails;
            // without an error object the code falls back to pairing_failed and retryable to
            // false.
            if (!response.isSuccessful || !json.optBoolean("ok", false)) {
                val error = json.optJSONObject("error")
                throw PairingException(
                    code = error?.optString("code", "pairing_failed") ?: "pairing_failed",
                    message = error?.optString("message", "Pairing failed") ?: "Pairing failed",
                    retryable = error?.optBoolean("retryable", false) ?: false,
                )
            }
            // A missing array defaults to ["primary"], but an empty array gives an empty list.
            val conversations = json.optJSONArray("conversations")?.let { array ->
                List(array.length()) { index -> array.optString(index) }
            } ?: listOf("primary")
            val capabilityArray = json.optJSONArray("capabilities")
            // Duplicate capabilities collapse into one entry.
            val capabilities = if (capabilityArray != null) {
                List(capabilityArray.length()) { index -> capabilityArray.optString(index) }.toSet()
            } else {
                emptySet()
            }
            // getString throws JSONException if device_id, token or principal_id is missing; a
            // blank label becomes null.
            PairingResult(
                deviceId = json.getString("device_id"),
                token = json.getString("token"),
                principalId = json.getString("principal_id"),
                conversations = conversations,
                capabilities = capabilities,
                label = json.optString("label").ifBlank { null },
            )
        }
    }

    companion object {
        /** Maps a ws:// or wss:// server URL to its http(s) pairing endpoint. */
        fun pairClaimUrl(serverUrl: String): String {
            val parsed = URI(serverUrl.trim())
            // The scheme match ignores case, so "WSS" maps to https.
            val scheme = when (parsed.scheme?.lowercase(Locale.ROOT)) {
                "wss" -> "https"
                "ws" -> {
                    require(BuildConfig.DEBUG) { "Release builds require wss://" }
                    "http"
                }
                else -> throw IllegalArgumentException("Alice server must use ws:// or wss://")
            }
            require(!parsed.host.isNullOrBlank()) { "Alice server URL needs a host" }
            return URI(
                scheme,
                null,
                parsed.host,
                parsed.port,
                "/pair/claim",
                null,
                null,
            ).toString()
        }
    }
}
