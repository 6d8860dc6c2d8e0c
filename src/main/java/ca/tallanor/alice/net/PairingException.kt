/*
 * A pairing failure carrying an error code and a retryable flag.
 */
package ca.tallanor.alice.net

class PairingException(
    val code: String,
    message: String,
    val retryable: Boolean = false,
) : Exception(message)
