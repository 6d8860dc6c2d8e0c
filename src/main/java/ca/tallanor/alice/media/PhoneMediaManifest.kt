package ca.tallanor.alice.media

import androidx.media3.common.MediaItem

/**
 * trackCount is set on its own, and nothing here checks it against mediaItems.size.
 */
data class PhoneMediaManifest(
  val mediaItems: List<MediaItem>,
  val trackCount: Int,
)
