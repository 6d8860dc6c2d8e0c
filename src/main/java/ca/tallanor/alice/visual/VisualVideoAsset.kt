/*
 * An idle video is either a file on disk or an APK asset path.
 */
package ca.tallanor.alice.visual

import java.io.File

sealed interface VisualVideoAsset {
    data class FileAsset(val file: File) : VisualVideoAsset
    data class ApkAsset(val path: String) : VisualVideoAsset

    /**
     * File keys include the modification time, so a replaced file yields a new key.
     */
    fun stableKey(): String = when (this) {
        is FileAsset -> "file:${file.absolutePath}:${file.lastModified()}"
        is ApkAsset -> "asset:$path"
    }
}
