/*
 * Derives comparison keys for phone numbers and emails, tagging each phone key with the source it
 * came from.
 */
package ca.tallanor.alice.contacts

object ContactIdentity {
    fun phoneKey(normalizedNumber: String?, rawNumber: String): String {
        val normalized = normalizedNumber.orEmpty().filter { it.isDigit() || it == '+' }
        // A normalized value with no digits falls through; e.g. raw "(555) 01" gives "d:55501".
        if (normalized.any { it.isDigit() }) return "n:$normalized"
        val digits = rawNumber.filter { it.isDigit() }
        if (digits.isNotEmpty()) return "d:$digits"
        return "r:${rawNumber.trim().lowercase()}"
    }

    fun emailKey(address: String): String = address.trim().lowercase()
}
