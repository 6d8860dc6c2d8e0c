package ca.tallanor.alice

/**
 * A blank id never matches, even when the pending id is also blank.
 */
fun matchesClarification(
    pending: PendingClarifyUi?,
    clarifyId: String,
): Boolean = pending != null && clarifyId.isNotBlank() && pending.clarifyId == clarifyId

// A repeated request for the same clarification keeps the state already gathered for it.
fun mergeClarificationRequest(
    previous: PendingClarifyUi?,
    incoming: PendingClarifyUi,
): PendingClarifyUi {
    if (previous == null || previous.clarifyId != incoming.clarifyId) {
        return incoming
    }
    // heard stays true once set, and answerInFlight is kept so a re-sent request does not drop an
    // answer already being sent.
    return incoming.copy(
        heard = previous.heard || incoming.heard,
        answerInFlight = previous.answerInFlight,
    )
}

// Only multi-select requests whose selections are all offered choices are answered natively.
fun nativeClarificationSelection(
    pending: PendingClarifyUi?,
    clarifyId: String,
    selected: List<String>,
): List<String>? {
    if (!matchesClarification(pending, clarifyId)) return null
    // The repeated null check lets pending be smart-cast below.
    if (pending == null || !pending.multiSelect) return null
    if (selected.isEmpty() || selected.any { it.isBlank() || it !in pending.choices }) return null
    // The output follows the order of the offered choices and drops duplicates. For example,
    // choices [a, b, c] with selected [c, a, a] give [a, c].
    return pending.choices.filter { it in selected }.distinct().takeIf { it.isNotEmpty() }
}
