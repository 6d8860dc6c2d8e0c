/*
 * Orders packs by name regardless of case by comparing lowercased names, so "alpha" sorts before
 * "Beta".
 */
package ca.tallanor.alice.visual

internal class VisualPackNameComparator : Comparator<InstalledVisualPack> {
    override fun compare(a: InstalledVisualPack, b: InstalledVisualPack): Int =
        compareValues(a.name.lowercase(), b.name.lowercase())
}
