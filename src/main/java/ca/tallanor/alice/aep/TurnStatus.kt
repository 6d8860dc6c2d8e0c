/*
 * Turn lifecycle; the ledger counts SENDING and UNCERTAIN as unaccepted.
 */
package ca.tallanor.alice.aep

enum class TurnStatus {
    SENDING,
    UNCERTAIN,
    ACCEPTED,
    FAILED,
}
