/*
 * Lists seven phases a control request can be in, with no transition rules declared.
 */
package ca.tallanor.alice.aep

enum class ControlPhase {
    NONE,
    REQUESTED,
    ACCEPTED,
    RECONCILING,
    UNKNOWN,
    COMPLETED,
    FAILED,
}
