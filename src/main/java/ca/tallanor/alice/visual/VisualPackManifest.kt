/*
 * Describes a pack's format, identity, selection rules and variants; day is required, while night
 * may be null.
 */
package ca.tallanor.alice.visual

data class VisualPackManifest(
    val formatVersion: Int,
    val id: String,
    val name: String,
    val version: Int,
    val selection: VisualPackSelection,
    val day: VisualVariantManifest,
    val night: VisualVariantManifest? = null
)
