package ca.tallanor.alice.visual

import java.io.File

/**
 * A still image of a resolved frame: a file of an imported pack, or a path in the APK's assets
 * for a bundled pack.
 */
sealed interface VisualImageAsset {
    data class FileAsset(val file: File) : VisualImageAsset
    data class ApkAsset(val path: String) : VisualImageAsset
}
