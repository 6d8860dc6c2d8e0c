/*
 * Carries a protocol error's code and message, with retry and fatal flags.
 */
package ca.tallanor.alice.aep

data class ProtocolError(
    val code: String,
    val message: String,
    val retryable: Boolean = false,
    val fatal: Boolean = false,
    val requestId: String? = null
)
