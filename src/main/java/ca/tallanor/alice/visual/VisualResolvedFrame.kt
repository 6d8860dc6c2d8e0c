/*
 * Carries the resolved pack, lighting, expression, image and optional idle videos as one value.
 */
package ca.tallanor.alice.visual

data class VisualResolvedFrame(
    val packId: String,
    val packName: String,
    val lighting: VisualLightingVariant,
    val expression: AliceVisualExpression,
    val asset: VisualImageAsset,
    val idleVideos: List<VisualVideoAsset> = emptyList(),
)
