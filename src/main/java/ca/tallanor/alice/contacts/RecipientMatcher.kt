package ca.tallanor.alice.contacts

import java.util.Locale

/**
 * Matches a spoken recipient name against the contacts read by SmsContactResolver. The result is
 * "unique" only when one contact clearly matches and has one default phone; several matches give
 * "ambiguous" with every phone ranked, and no usable match gives "none".
 */
internal object RecipientMatcher {
    private val WORD_SEPARATOR = Regex("[^\\p{L}\\p{N}']+")

    fun resolve(
        query: String,
        candidates: List<SmsContactCandidate>,
        phoneLabel: String,
    ): SmsRecipientResolution {
        val words = words(query)
        val label = phoneLabel.trim()
        val matched = candidates.mapNotNull { contact ->
            val (score, match) = nameMatch(words, contact) ?: return@mapNotNull null
            contact to (score to match)
        }
        // Phones without a sendable address, or not carrying the asked label, are left out; a
        // number stored twice on one contact counts once.
        val ranked = matched.flatMap { (contact, nameMatch) ->
            val phones = contact.phones
                .filter { it.destinationKey.isNotBlank() && (label.isEmpty() || it.label.equals(label, true)) }
                .distinctBy { it.destinationKey }
            // A contact's default phone is its only one, else its one super-primary or primary.
            val default = phones.singleOrNull()
                ?: phones.singleOrNull { it.superPrimary }
                ?: phones.singleOrNull { it.primary }
            phones.map { RankedSmsRecipient(it, nameMatch.first, nameMatch.second, it == default) }
        }.sortedWith(
            compareByDescending<RankedSmsRecipient> { it.score }
                .thenByDescending { it.automatic }
                .thenBy { it.phone.displayName.lowercase(Locale.ROOT) }
                .thenBy { it.phone.dataId },
        )
        if (matched.isEmpty()) return SmsRecipientResolution("none", "contact_not_found", emptyList(), candidates.size)
        if (ranked.isEmpty()) {
            val reason = if (label.isEmpty()) "contact_has_no_phone" else "phone_label_not_found"
            return SmsRecipientResolution("none", reason, emptyList(), candidates.size)
        }
        // One matching contact, or the only one whose whole name is the query.
        val exact = matched.filter { it.second.second == "exact" }
        val sole = matched.singleOrNull()?.first ?: exact.singleOrNull()?.first
        val solePhones = ranked.filter { it.phone.contactId == sole?.contactId }
        val pick = solePhones.singleOrNull { it.automatic }
        return when {
            pick != null -> SmsRecipientResolution("unique", "single_match", listOf(pick), candidates.size)
            solePhones.isNotEmpty() -> SmsRecipientResolution("ambiguous", "multiple_phones", solePhones, candidates.size)
            else -> SmsRecipientResolution("ambiguous", "multiple_contacts", ranked, candidates.size)
        }
    }

    /**
     * Best match over the contact's names: the whole name ("exact", 1.0), each query word a word
     * of the name ("words", 0.8), each query word starting a word of the name ("prefix", 0.6);
     * phonetic names match the same way but count as "phonetic" (0.5).
     */
    private fun nameMatch(query: List<String>, contact: SmsContactCandidate): Pair<Double, String>? {
        if (query.isEmpty()) return null
        val names = (contact.names + contact.displayName).map(::words).filter(List<String>::isNotEmpty)
        fun best(name: List<String>): Pair<Double, String>? = when {
            name == query -> 1.0 to "exact"
            query.all { it in name } -> 0.8 to "words"
            query.all { word -> name.any { it.startsWith(word) } } -> 0.6 to "prefix"
            else -> null
        }
        return names.mapNotNull(::best).maxByOrNull { it.first }
            ?: contact.phoneticNames.map(::words).firstNotNullOfOrNull(::best)?.let { 0.5 to "phonetic" }
    }

    private fun words(text: String): List<String> =
        text.lowercase(Locale.ROOT).split(WORD_SEPARATOR).filter(String::isNotBlank)
}
