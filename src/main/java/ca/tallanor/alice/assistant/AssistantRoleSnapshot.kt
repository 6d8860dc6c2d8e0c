/*
 * Immutable assistant-role check result produced by AssistantRole.snapshot.
 */
package ca.tallanor.alice.assistant

data class AssistantRoleSnapshot(
    val roleApiAvailable: Boolean,
    val roleAvailable: Boolean,
    val roleHeld: Boolean,
)
