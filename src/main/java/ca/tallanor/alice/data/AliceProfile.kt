/*
 * Immutable connection settings naming a server, device and conversation, plus label and SSID.
 */
package ca.tallanor.alice.data

data class AliceProfile(
    val serverUrl: String,
    val deviceId: String,
    val conversation: String = "primary",
    val label: String = "Phone Alice",
    val homeWifiSsid: String = "",
)
