/*
 * Normalizes persisted conversation messages and derives display rows, refresh merges and voice
 * reply lookups from them. Every entry point first runs canonicalizeConversationMessages, which
 * drops duplicate ids and sorts by sequence only when every message has one. The projection marks
 * assistant rows as interim, except for one final row in each run of consecutive assistant rows.
 */
package ca.tallanor.alice

internal fun canonicalizeConversationMessages(
    messages: List<ConversationMessage>
): List<ConversationMessage> {
    if (messages.size < 2) {
        return messages
    }
    // Input [x(id a), y(id b), z(id a)] gives [z, y], because a repeated id replaces the stored
    // value but keeps the position where that id first appeared.
    val byId = LinkedHashMap<String, ConversationMessage>()
    messages.forEach { message ->
        byId[message.id] = message
    }
    val deduped = byId.values.toList()
    // Sorting needs a sequence on every message. A single null keeps the deduplicated arrival
    // order, and equal sequences fall back to id order.
    return if (deduped.all { it.sequence != null }) {
        deduped.sortedWith(
            compareBy<ConversationMessage> { it.sequence }
                .thenBy { it.id }
        )
    } else {
        deduped
    }
}

internal fun projectPersistedConversationRows(
    persistedMessages: List<ConversationMessage>,
    assistantBusy: Boolean = false
): List<ConversationProjectionRow> {
    val persisted = canonicalizeConversationMessages(persistedMessages)
    if (persisted.isEmpty()) {
        return emptyList()
    }
    val interimPlan = BooleanArray(persisted.size)
    var index = 0
    while (index < persisted.size) {
        if (persisted[index].role != "assistant") {
            index += 1
            continue
        }
        val runStart = index
        while (index < persisted.size && persisted[index].role == "assistant") {
            index += 1
        }
        val runEndExclusive = index
        // For a run of three assistant rows with no platform id, all three stay interim only if
        // the run ends the list and assistantBusy is true. Otherwise only the first two are
        // interim.
        val runIsExchangeEnd = runEndExclusive == persisted.size
        // The newest row with a platform message id is the final one; otherwise the
        // last row is, unless this trailing run is still being produced.
        val finalRowIndex = ((runEndExclusive - 1) downTo runStart)
            .firstOrNull { persisted[it].platformMessageId.orEmpty().isNotBlank() }
            ?: if (!runIsExchangeEnd || !assistantBusy) runEndExclusive - 1 else null
        for (runIndex in runStart until runEndExclusive) {
            interimPlan[runIndex] = finalRowIndex == null || runIndex != finalRowIndex
        }
    }
    return persisted.mapIndexed { index, message ->
        ConversationProjectionRow(
            id = message.id,
            role = message.role,
            content = message.content,
            interim = message.role == "assistant" && interimPlan[index],
            timestampUnixMs = message.timestampUnixMs,
            attachments = message.attachments
        )
    }
}

internal fun mergeRefreshedConversationMessages(
    existing: List<ConversationMessage>,
    incoming: List<ConversationMessage>
): RefreshedConversationMerge {
    val normalizedExisting = canonicalizeConversationMessages(existing)
    val normalizedIncoming = canonicalizeConversationMessages(incoming)
    if (normalizedExisting.isEmpty() || normalizedIncoming.isEmpty()) {
        return RefreshedConversationMerge(normalizedIncoming, false)
    }
    // Existing [m1, m2, m3] with incoming [m2, m4] becomes [m1, m2, m4], so m3 is dropped. If the
    // first incoming id is not in the existing list, the incoming list is returned alone with
    // false.
    val splitIndex = normalizedExisting.indexOfFirst { it.id == normalizedIncoming.first().id }
    if (splitIndex < 0) {
        return RefreshedConversationMerge(normalizedIncoming, false)
    }
    return RefreshedConversationMerge(
        canonicalizeConversationMessages(normalizedExisting.take(splitIndex) + normalizedIncoming),
        true
    )
}

internal fun latestVoiceReplyRowId(
    messages: List<ConversationMessage>,
    messageId: String?
): String? {
    if (messageId.isNullOrBlank()) {
        return null
    }
    val newestAssistant = canonicalizeConversationMessages(messages)
        .lastOrNull { it.role == "assistant" }
        ?: return null
    // Only the newest assistant row can match, so a matching id on an older row still gives null.
    return newestAssistant.id.takeIf { newestAssistant.platformMessageId == messageId }
}
