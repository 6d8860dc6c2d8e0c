/*
 * Holds a manifest's media items and track count, plus regexes and numeric caps for manifest
 * paths, cache keys, tracks and bytes.
 */
package ca.tallanor.alice.media

import androidx.media3.common.MediaItem

data class PhoneMediaManifest(
  val mediaItems: List<MediaItem>,
  val trackCount: Int,
)

internal val MANIFEST_PATH = Regex("^/v1/media/manifests/([A-Za-z0-9_-]{20,128})$")

internal val CACHE_KEY = Regex("^alice-phone-v1:[0-9a-f]{64}$")

internal const val MAX_TRACKS = 2_000

/**
 * Works out to 2 × 1024 × 1024 = 2,097,152 bytes.
 */
internal const val MAX_MANIFEST_BYTES = 2L * 1024L * 1024L
