/*
 * Outcome of a pack install: success flag, message, optional pack id.
 */
package ca.tallanor.alice.visual

data class PackInstallResult(
    val success: Boolean,
    val message: String,
    val packId: String? = null,
)
