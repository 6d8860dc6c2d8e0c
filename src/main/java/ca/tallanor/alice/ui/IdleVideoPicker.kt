/*
 * Picks idle videos in shuffled rounds, with no repeats within a round, skipping assets that
 * failed or whose file is missing. next draws from a shuffled queue and refills it when it empties
 * or holds an asset that is no longer usable. markFailed excludes an asset by stable key for the
 * picker's lifetime.
 */
package ca.tallanor.alice.ui

import ca.tallanor.alice.visual.VisualVideoAsset

internal class IdleVideoPicker(private val videos: List<VisualVideoAsset>) {
    private var lastKey: String? = null
    private val failedKeys = mutableSetOf<String>()
    private var remaining = mutableListOf<VisualVideoAsset>()

    fun hasUsableVideos(): Boolean =
        videos.any(::isUsable)

    fun markFailed(asset: VisualVideoAsset) {
        val key = asset.stableKey()
        failedKeys += key
        remaining.removeAll { it.stableKey() == key }
    }

    fun next(): VisualVideoAsset? {
        val candidates = videos.filter(::isUsable)
        if (candidates.isEmpty()) return null
        // With a single usable video it simply repeats, leaving the queue untouched.
        if (candidates.size == 1) return candidates.first().also { lastKey = it.stableKey() }

        val allowed = candidates.map(VisualVideoAsset::stableKey).toSet()
        // The queue is also refilled when an asset in it has become unusable, e.g. its file
        // vanished after shuffling.
        if (remaining.isEmpty() || !remaining.all { it.stableKey() in allowed }) {
            remaining = candidates.shuffled().toMutableList()
            // Avoid playing the same video twice in a row across shuffles.
            if (remaining.first().stableKey() == lastKey && remaining.size > 1) {
                val first = remaining[0]
                remaining[0] = remaining[1]
                remaining[1] = first
            }
        }
        return remaining.removeAt(0).also { lastKey = it.stableKey() }
    }

    private fun isUsable(asset: VisualVideoAsset): Boolean {
        if (asset.stableKey() in failedKeys) return false
        return when (asset) {
            is VisualVideoAsset.ApkAsset -> true
            is VisualVideoAsset.FileAsset -> asset.file.isFile
        }
    }
}
