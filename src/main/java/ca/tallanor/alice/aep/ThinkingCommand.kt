/*
 * Commands sent to the runtime: a state read, or an effort change tied to the snapshot's epoch and
 * revision.
 */
package ca.tallanor.alice.aep

internal sealed interface ThinkingCommand {
    val id: String

    data class Get(override val id: String) : ThinkingCommand
    data class Set(
        override val id: String,
        val effort: String,
        val epoch: String,
        val revision: Long,
    ) : ThinkingCommand
}
