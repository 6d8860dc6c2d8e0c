/*
 * Takes a row's action, status, confirmation flag, outcome and reason and returns whether the row
 * may be pruned. Unlisted actions use one simple status rule.
 */
package ca.tallanor.alice.aep

/**
 * Decides when a completed trusted-command journal row can be forgotten.
 *
 * Message-sending actions are only pruned once success is confirmed with the
 * expected outcome, or when the failure is known not to have reached dispatch.
 */
object TrustedCommandCompletionPolicy {
    fun mayPrune(
        action: String,
        status: String?,
        confirmed: Boolean?,
        outcome: String?,
        reason: String?,
    ): Boolean {
        // A missing or indeterminate status never allows pruning, whatever the action.
        if (status.isNullOrBlank() || status == "indeterminate") return false
        // Only the three message actions have an expected outcome. Any other action returns here
        // and prunes on "ok" or a listed failure status, so "failed" prunes even with no reason.
        val expected = when (action) {
            "sms.reply" -> "sms_sent_to_network"
            "sms.send" -> "sms_sent_to_network"
            "notification.reply" -> "notification_reply_dispatched"
            else -> return status == "ok" || status in setOf(
                "failed",
                "invalid",
                "rejected",
                "unavailable",
                "unsupported",
                "permission_required",
            )
        }
        if (status == "ok") return confirmed == true && outcome == expected
        // A non-ok status reported as confirmed is contradictory, so the row is kept.
        if (confirmed == true) return false
        // These reasons mean the message may have gone out, so the row is kept even for statuses
        // that would otherwise prune.
        if (reason in setOf(
                "sms_send_confirmation_timeout",
                "sms_send_confirmation_incomplete",
                "multipart_sms_not_fully_confirmed",
                "command_dispatch_uncertain",
                "previous_attempt_in_progress_or_interrupted",
            )
        ) return false
        // These statuses prune for message actions once no uncertain reason applies.
        if (status in setOf(
                "invalid",
                "rejected",
                "permission_required",
                "unavailable",
                "unsupported",
            )
        ) return true
        // With "failed", only reasons that name a failure before sending allow pruning. An
        // unlisted or null reason keeps the row, and any other status keeps it too.
        return status == "failed" && reason in setOf(
            "sms_manager_unavailable",
            "sms_segmentation_failed",
            "sms_send_failed",
            "reply_security_error",
        )
    }
}
