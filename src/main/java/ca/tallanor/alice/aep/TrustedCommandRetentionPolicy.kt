package ca.tallanor.alice.aep

object TrustedCommandRetentionPolicy {
    /**
     * Returns the oldest keys to prune when the store exceeds [maxEntries].
     *
     * Only completed entries are eligible; in-progress entries are never pruned.
     */
    fun keysToPrune(
        entries: List<TrustedCommandRetentionEntry>,
        maxEntries: Int,
    ): List<String> {
        val limit = maxEntries.coerceAtLeast(0)
        // A negative maxEntries counts as zero. Example: 5 entries with a limit of 3 gives an
        // excess of 2.
        val excess = (entries.size - limit).coerceAtLeast(0)
        if (excess == 0) return emptyList()

        // The excess counts every entry, but only completed ones are removed, so fewer keys may
        // come back. With an excess of 2 and one completed entry, one key is returned and the
        // store stays over the limit.
        return entries
            .filter { it.state == TrustedCommandRecord.State.COMPLETED }
            .sortedBy { it.updatedAtUnixMs }
            .take(excess)
            .map { it.key }
    }
}
