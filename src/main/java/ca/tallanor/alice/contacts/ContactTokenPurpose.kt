/*
 * Gives each of the two purposes a fixed wire string.
 */
package ca.tallanor.alice.contacts

enum class ContactTokenPurpose(val wire: String) {
    SEND("contact-v1"),
    CHOICE("contact-choice-v1")
}
