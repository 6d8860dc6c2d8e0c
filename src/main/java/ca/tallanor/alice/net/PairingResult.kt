/*
 * The credentials and metadata that PairingClient returns from a successful claim.
 */
package ca.tallanor.alice.net

data class PairingResult(
    val deviceId: String,
    val token: String,
    val principalId: String,
    val conversations: List<String>,
    val capabilities: Set<String>,
    val label: String?,
)
