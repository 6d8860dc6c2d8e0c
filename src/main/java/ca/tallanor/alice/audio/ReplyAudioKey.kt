/*
 * Identifies a cached reply by conversation and message id, and equality compares both.
 */
package ca.tallanor.alice.audio

data class ReplyAudioKey(val conversation: String, val messageId: String)
