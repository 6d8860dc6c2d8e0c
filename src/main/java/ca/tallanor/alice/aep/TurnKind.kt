/*
 * Marks whether a pending turn carries text or a cached audio path.
 */
package ca.tallanor.alice.aep

enum class TurnKind { TEXT, AUDIO }
