/*
 * Clears a deleted pack's runtime state, then refreshes with a deletion message.
 */
package ca.tallanor.alice.visual

internal fun VisualPackManager.clearDeletedPack(packId: String) {
    clearRuntimePackState(packId)
    refresh("Deleted visual pack")
}
