/*
 * Holds one reported thinking-mode snapshot and checks that its fields agree with each other
 * before the snapshot is used.
 */
package ca.tallanor.alice.aep

data class ThinkingSnapshot(
    val serverEpoch: String,
    val revision: Long,
    val conversationGeneration: Long,
    val sessionId: String?,
    val supported: Boolean,
    val known: Boolean,
    val enabled: Boolean?,
    val effort: String?,
    val canSet: Boolean,
    val scope: String,
) {
    fun valid(): Boolean {
        if (serverEpoch.isBlank() || serverEpoch.length > 64 || revision <= 0 || conversationGeneration < 0) return false
        if (canSet && !supported) return false
        // An unknown snapshot must carry no enabled flag and no effort. A known one must be
        // supported, and either off with effort "none" or on with an effort from
        // ThinkingPolicy.ENABLED_EFFORTS.
        return if (!known) {
            enabled == null && effort == null
        } else supported && (
            (enabled == false && effort == "none") ||
                (enabled == true && ThinkingPolicy.ENABLED_EFFORTS.contains(effort))
            )
    }
}
