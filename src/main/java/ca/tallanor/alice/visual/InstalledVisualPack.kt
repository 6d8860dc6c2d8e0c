/*
 * Pairs a visual pack's manifest with its install location, built-in and enabled flags and size,
 * and reads identity and night availability from the manifest.
 */
package ca.tallanor.alice.visual

import java.io.File

data class InstalledVisualPack(
    val manifest: VisualPackManifest,
    val rootDir: File?,
    val builtIn: Boolean,
    val enabled: Boolean,
    val storageBytes: Long,
    val apkAssetRoot: String? = null,
) {
    val id: String get() = manifest.id
    val name: String get() = manifest.name
    val version: Int get() = manifest.version
    val selection: VisualPackSelection get() = manifest.selection
    val hasNight: Boolean get() = manifest.night != null
}
