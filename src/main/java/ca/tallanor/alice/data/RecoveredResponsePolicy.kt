/*
 * Decides how a recovered response is shown: any response with display text is shown, and the
 * unheard prompt appears only if it needs attention, is locally unseen, and completed within 15
 * minutes.
 */
package ca.tallanor.alice.data

object RecoveredResponsePolicy {
    const val UNSEEN_ATTENTION_TTL_MS: Long = 15 * 60_000L

    data class Decision(
        val showExchange: Boolean,
        val showUnheardPrompt: Boolean,
    )

    fun decide(
        completedAtUnixMs: Long,
        nowUnixMs: Long,
        needsAttention: Boolean,
        locallySeen: Boolean,
        hasDisplayText: Boolean,
    ): Decision {
        if (!hasDisplayText) return Decision(false, false)
        /**
         * A non-positive completion time means unknown age, so no prompt. A future time gives
         * negative age and is excluded too; 10 minutes old prompts, 16 does not.
         */
        val ageMs = if (completedAtUnixMs > 0) {
            nowUnixMs - completedAtUnixMs
        } else {
            Long.MAX_VALUE
        }
        val freshUnseenAttention = ageMs >= 0 &&
            ageMs != Long.MAX_VALUE &&
            !locallySeen &&
            needsAttention &&
            ageMs <= UNSEEN_ATTENTION_TTL_MS
        return Decision(
            showExchange = true,
            showUnheardPrompt = freshUnseenAttention,
        )
    }
}
