/*
 * The two ways a pack is chosen: always, or by annual schedule.
 */
package ca.tallanor.alice.visual

enum class VisualPackSelectionType {
    STANDARD,
    SCHEDULED
}
