package ca.tallanor.alice.visual

/**
 * The artwork variant of a pack; DAY is always present, NIGHT only when the pack has one.
 */
enum class VisualLightingVariant { DAY, NIGHT }
