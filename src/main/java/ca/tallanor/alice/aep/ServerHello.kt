/*
 * Bundles connection identity, capabilities, limits, heartbeat and reconnect policy into one value
 * of read-only properties; every field except mediaOrigins, which defaults to an empty set, must
 * be passed.
 */
package ca.tallanor.alice.aep

data class ServerHello(
    val protocol: String,
    val connectionId: String,
    val principalId: String,
    val deviceId: String,
    val conversation: String,
    val capabilities: Set<String>,
    val limits: ServerLimits,
    val heartbeatSeconds: Int,
    val reconnect: ReconnectPolicy,
    val mediaOrigins: Set<String> = emptySet(),
)
