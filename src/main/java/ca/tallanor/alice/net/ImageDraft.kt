/*
 * Snapshot of one image draft: its phase, source Uri, and optional id, preview and error.
 */
package ca.tallanor.alice.net

import android.graphics.Bitmap
import android.net.Uri

data class ImageDraft(
    val phase: ImageDraftPhase,
    val source: Uri,
    val imageId: String? = null,
    val preview: Bitmap? = null,
    val error: String? = null,
)
