/*
 * Clears runtime state only when the install result names a pack, then always refreshes with its
 * message.
 */
package ca.tallanor.alice.visual

internal fun VisualPackManager.finishImport(result: PackInstallResult) {
    result.packId?.let { clearRuntimePackState(it) }
    refresh(result.message)
}
