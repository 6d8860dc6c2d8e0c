package ca.tallanor.alice.aep

/** Persisted record for one trusted command action. */
data class TrustedCommandRecord(
    val action: String,
    val fingerprint: String,
    val state: State,
    val status: String? = null,
    val resultJson: String? = null,
) {
    /**
     * Only COMPLETED records can be pruned by TrustedCommandRetentionPolicy; IN_PROGRESS records
     * are always kept.
     */
    enum class State {
        IN_PROGRESS,
        COMPLETED,
    }
}
