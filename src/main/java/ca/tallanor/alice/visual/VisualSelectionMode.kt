/*
 * Chooses between automatic pack selection and a user-picked pack.
 */
package ca.tallanor.alice.visual

enum class VisualSelectionMode { AUTO, MANUAL }
