package ca.tallanor.alice.aep

/** Retention input for trusted-command persistence cleanup. */
data class TrustedCommandRetentionEntry(
    val key: String,
    val state: TrustedCommandRecord.State?,
    val updatedAtUnixMs: Long,
)
