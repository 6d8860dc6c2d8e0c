/*
 * Holds an immutable snapshot of the installed packs, the active pack and lighting, the selection
 * and timing settings, and a status message. By default the core pack is active in day lighting,
 * with automatic selection and no manual pack.
 */
package ca.tallanor.alice.visual

data class VisualPackCatalogState(
    val packs: List<InstalledVisualPack> = emptyList(),
    val activePackId: String = "core-alice",
    val activePackName: String = "Core Alice",
    val activeLighting: VisualLightingVariant = VisualLightingVariant.DAY,
    val selectionMode: VisualSelectionMode = VisualSelectionMode.AUTO,
    val lightingMode: VisualLightingMode = VisualLightingMode.FIXED,
    val manualPackId: String? = null,
    val visualDayRolloverMinutes: Int = 240,
    val dayStartMinutes: Int = 360,
    val nightStartMinutes: Int = 1260,
    val idleVideoSettings: IdleVideoPlaybackSettings = IdleVideoPlaybackSettings(),
    val statusMessage: String? = null,
    val generation: Long = 0
)
