/*
 * Checks how RecipientMatcher.resolve picks phones for a spoken name, using three fixed contacts
 * and an optional phone label, and compares status, reason and the numbers in the order returned.
 */
package ca.tallanor.alice.contacts

import org.junit.Assert.assertEquals
import org.junit.Test

class RecipientMatcherTest {
    private fun contact(id: Long, name: String, vararg labels: String) = SmsContactCandidate(
        contactId = id,
        displayName = name,
        phones = labels.mapIndexed { index, label ->
            val number = "555-0${id}0$index"
            SmsPhoneCandidate(id, id * 10 + index, name, number, number.filter(Char::isDigit), label)
        },
    )

    private val contacts = listOf(
        contact(1, "Anna Smith", "Mobile"),
        contact(2, "Anna Jones", "Mobile"),
        contact(3, "Bob Brown", "Mobile", "Work"),
    )

    private fun resolve(query: String, label: String = "") =
        RecipientMatcher.resolve(query, contacts, label).let { result ->
            Triple(result.status, result.reason, result.candidates.map { it.phone.number })
        }

    @Test
    fun aUniqueMatchAnAmbiguousNameAndALabelThatNarrows() {
        // A lower-case full name still gives one match, so the name comparison ignores case.
        assertEquals(Triple("unique", "single_match", listOf("555-0100")), resolve("anna smith"))
        // "Anna" fits two contacts. The expected list puts Anna Jones first, so the order of the
        // candidates is checked, not just which ones come back.
        assertEquals(Triple("ambiguous", "multiple_contacts", listOf("555-0200", "555-0100")), resolve("Anna"))
        assertEquals(Triple("ambiguous", "multiple_phones", listOf("555-0300", "555-0301")), resolve("Bob"))
        // "work" in lower case narrows Bob's two phones to the one labelled "Work".
        assertEquals(Triple("unique", "single_match", listOf("555-0301")), resolve("Bob", "work"))
    }
}
