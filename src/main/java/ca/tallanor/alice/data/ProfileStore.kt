/*
 * Stores the Alice connection profile in private SharedPreferences, alongside the token kept by
 * CredentialStore. load returns the stored fields, with a default for each missing key, together
 * with the token. saveProfile and savePairing both write through persistProfile, which validates
 * and normalizes the profile and then commits it synchronously. While a token exists, the server
 * and device ID cannot change until clearPairing removes the token and the pairing fields.
 */
package ca.tallanor.alice.data

import android.content.Context
import android.content.SharedPreferences
import ca.tallanor.alice.BuildConfig
import java.net.URI
import java.util.Locale

class ProfileStore(context: Context, private val credentials: CredentialStore) {
    private val prefs =
        context.getSharedPreferences("alice_profile", Context.MODE_PRIVATE)

    /**
     * The token is returned separately and may be null; a missing device ID loads as blank.
     */
    fun load(): Pair<AliceProfile, String?> =
        AliceProfile(
            serverUrl = prefs.getString("server", null) ?: "ws://192.168.10.12:18768/aep/v1",
            deviceId = prefs.getString("device", null) ?: "",
            conversation = prefs.getString("conversation", null) ?: "primary",
            label = prefs.getString("label", null) ?: "Phone Alice",
            homeWifiSsid = prefs.getString("home_wifi_ssid", null) ?: ""
        ) to credentials.loadToken()

    fun saveProfile(profile: AliceProfile) {
        val (current, token) = load()
        if (!token.isNullOrBlank()) {
            require(profile.serverUrl.trim() == current.serverUrl.trim()) {
                "Unpair this phone before changing the Alice server"
            }
            require(profile.deviceId.trim() == current.deviceId.trim()) {
                "Unpair this phone before changing the Alice device ID"
            }
        }
        persistProfile(profile)
    }

    fun savePairing(profile: AliceProfile, token: String) {
        require(token.isNotBlank()) { "Pairing credential is empty" }
        // check throws IllegalStateException rather than require's IllegalArgumentException, so an
        // existing pairing is distinguishable from bad input.
        check(credentials.loadToken().isNullOrBlank()) {
            "This phone is already paired; unpair it before installing another credential"
        }
        // The profile is validated and committed first, so an invalid profile throws before any
        // token is saved.
        persistProfile(profile)
        credentials.saveToken(token)
    }

    fun clearPairing(preserveServer: Boolean = true) {
        // The token is cleared before the prefs commit, so the server and device lock in
        // saveProfile lifts even if that commit fails; home_wifi_ssid is kept.
        credentials.clearToken()
        val editor = prefs.edit()
            .remove("device")
            .remove("conversation")
            .remove("label")
        if (!preserveServer) editor.remove("server")
        check(editor.commit()) { "Could not clear Alice pairing profile" }
    }

    // Validates and normalizes the profile before writing it; release builds accept only wss://.
    private fun persistProfile(profile: AliceProfile) {
        val serverUrl = profile.serverUrl.trim()
        val scheme = runCatching { URI(serverUrl).scheme?.lowercase(Locale.ROOT) }.getOrNull()
        require(scheme == "wss" || (BuildConfig.DEBUG && scheme == "ws")) {
            if (BuildConfig.DEBUG) "Alice server must use ws:// or wss://" else "Release builds require wss://"
        }
        // A URI that parses but has no host, such as "wss:foo", is rejected here.
        require(!runCatching { URI(serverUrl).host }.getOrNull().isNullOrBlank()) {
            "Alice server URL needs a host"
        }
        val deviceId = profile.deviceId.trim()
        require(DEVICE_ID.matches(deviceId)) { "Alice device ID is invalid" }
        // A blank conversation becomes "primary", and "  Kitchen " becomes "kitchen".
        val normalizedConversation = profile.conversation.trim()
            .ifBlank { "primary" }
            .lowercase(Locale.ROOT)
        require(CONVERSATION.matches(normalizedConversation)) { "Alice conversation name is invalid" }
        val normalized = profile.copy(
            serverUrl = serverUrl,
            deviceId = deviceId,
            conversation = normalizedConversation,
            label = profile.label.trim().ifBlank { "Phone Alice" }.take(80),
            homeWifiSsid = profile.homeWifiSsid.trim().take(80),
        )
        // commit returns false when the write fails, which check turns into an exception.
        check(prefs.edit()
            .putString("server", normalized.serverUrl)
            .putString("device", normalized.deviceId)
            .putString("conversation", normalized.conversation)
            .putString("label", normalized.label)
            .putString("home_wifi_ssid", normalized.homeWifiSsid)
            .commit()) { "Could not persist Alice connection profile" }
    }

    private companion object {
        /**
         * Only ASCII letters, digits, dot, underscore and hyphen are allowed, with 1 to 96
         * characters for device IDs and 1 to 64 for conversations, so empty values fail.
         */
        val DEVICE_ID = Regex("^[A-Za-z0-9._-]{1,96}$")
        val CONVERSATION = Regex("^[A-Za-z0-9._-]{1,64}$")
    }
}
