/*
 * One reply from the runtime: a snapshot, optionally tied to a request, with its outcome status.
 */
package ca.tallanor.alice.aep

internal data class ThinkingPacket(
    val connectionId: String,
    val snapshot: ThinkingSnapshot,
    val requestId: String? = null,
    val status: String = "snapshot",
    val error: String? = null,
)
