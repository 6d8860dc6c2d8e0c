/*
 * An exception that carries a separate reason string alongside its message.
 */
package ca.tallanor.alice.media

class PhoneMediaException(val reason: String, message: String) : Exception(message)
