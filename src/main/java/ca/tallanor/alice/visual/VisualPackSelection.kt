/*
 * Holds how a pack is chosen, its optional annual schedule, and priority.
 */
package ca.tallanor.alice.visual

data class VisualPackSelection(
    val type: VisualPackSelectionType,
    val schedule: AnnualDateRange? = null,
    val priority: Int = 0
)
