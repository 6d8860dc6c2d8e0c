/*
 * The four values an ImageDraft's phase field can take.
 */
package ca.tallanor.alice.net

enum class ImageDraftPhase { UPLOADING, READY, SENDING, ERROR }
