package ca.tallanor.alice.visual

/**
 * How the day or night artwork is chosen; stored by name, FIXED (the day/night start times) is the
 * default. SOLAR falls back to FIXED while no sunrise and sunset are known.
 */
enum class VisualLightingMode { ALWAYS_DAY, ALWAYS_NIGHT, FIXED, SOLAR }
