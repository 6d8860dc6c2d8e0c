/*
 * Maps each expression to its variant strings, plus optional idle video strings.
 */
package ca.tallanor.alice.visual

data class VisualVariantManifest(
    val expressions: Map<AliceVisualExpression, List<String>>,
    val idleVideos: List<String> = emptyList(),
)
