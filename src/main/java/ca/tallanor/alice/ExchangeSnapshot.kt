/*
 * Pairs user text with reply text, optional ids and an interruption flag.
 */
package ca.tallanor.alice

data class ExchangeSnapshot(
    val userText: String,
    val aliceText: String,
    val messageId: String? = null,
    val userInputId: String? = null,
    val userWasInterruption: Boolean = false
)
