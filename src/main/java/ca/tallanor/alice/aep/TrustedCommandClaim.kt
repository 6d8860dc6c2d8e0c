/*
 * Lists the results of checking a command against its journal; only Completed carries the stored
 * status and result.
 */
package ca.tallanor.alice.aep

sealed interface TrustedCommandClaim {
    data object New : TrustedCommandClaim
    data object InProgress : TrustedCommandClaim
    data class Completed(val status: String, val resultJson: String?) : TrustedCommandClaim
    data object Mismatch : TrustedCommandClaim
}
