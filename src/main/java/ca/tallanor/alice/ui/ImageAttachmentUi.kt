/*
 * Renders image attachments in a Compose chat UI: a card for an image staged before sending, and a
 * thumbnail for an image already in the conversation that opens a full-size dialog. The staged
 * card reads the draft's phase to pick its status text, placeholder, Retry and Remove controls,
 * and hands user actions back through callbacks. The history thumbnail fetches bitmaps through a
 * caller-supplied suspend loader, passing false for the thumbnail and true for the full image, and
 * asks for the full image only once the dialog is open.
 */
package ca.tallanor.alice.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import ca.tallanor.alice.net.ImageDraft
import ca.tallanor.alice.net.ImageDraftPhase

/**
 * Draws nothing when draft is null, so callers can place it unconditionally.
 */
@Composable
fun StagedImageRow(
    draft: ImageDraft?,
    onRemove: () -> Unit,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier
) {
    if (draft == null) return
    Card(
        modifier = modifier.testTag("image-staged-row"),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceVariant
        )
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 9.dp, vertical = 7.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // With no preview bitmap, the elvis falls back to a 54dp placeholder of the same size,
            // so the status column keeps its position.
            draft.preview?.let { bitmap ->
                Image(
                    bitmap = bitmap.asImageBitmap(),
                    contentDescription = "Selected image preview",
                    modifier = Modifier
                        .size(54.dp)
                        .clip(RoundedCornerShape(7.dp)),
                    contentScale = ContentScale.Crop
                )
            } ?: Box(
                modifier = Modifier.size(54.dp),
                contentAlignment = Alignment.Center
            ) {
                // The placeholder shows a spinner only while uploading; the other phases show a
                // plain label.
                if (draft.phase == ImageDraftPhase.UPLOADING) {
                    CircularProgressIndicator(modifier = Modifier.size(26.dp))
                } else {
                    Text("Image", style = MaterialTheme.typography.labelSmall)
                }
            }
            // weight(1f) gives the status column the leftover width, pushing Remove to the row's
            // end.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    when (draft.phase) {
                        ImageDraftPhase.UPLOADING -> "Uploading image…"
                        ImageDraftPhase.READY -> "Image ready"
                        ImageDraftPhase.SENDING -> "Sending image…"
                        ImageDraftPhase.ERROR -> "Upload failed"
                    },
                    style = MaterialTheme.typography.labelMedium
                )
                // Only the ERROR phase shows the error detail, with a default text when error is
                // null, plus a Retry button that calls onRetry.
                if (draft.phase == ImageDraftPhase.ERROR) {
                    Text(
                        draft.error ?: "Could not upload image",
                        color = MaterialTheme.colorScheme.error,
                        maxLines = 2,
                        style = MaterialTheme.typography.bodySmall
                    )
                    TextButton(onClick = onRetry) { Text("Retry") }
                } else if (draft.phase == ImageDraftPhase.READY) {
                    Text(
                        "For your next message",
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
            // Remove is hidden while SENDING, so it is offered only in UPLOADING, READY and ERROR.
            if (draft.phase != ImageDraftPhase.SENDING) {
                TextButton(
                    onClick = onRemove,
                    modifier = Modifier.testTag("remove-staged-image")
                ) { Text("Remove") }
            }
        }
    }
}

/**
 * load takes the image id and a flag, false for the thumbnail and true for the full image; a null
 * result means the image could not be loaded.
 */
@Composable
fun PersistedImage(
    imageId: String,
    load: suspend (String, Boolean) -> Bitmap?
) {
    // Keyed on imageId, so a new id resets the dialog to closed.
    var expanded by remember(imageId) { mutableStateOf(false) }
    // Lets the running producers call the latest lambda without restarting when the caller passes
    // a new one.
    val load by rememberUpdatedState(load)
    // Tells "still loading" apart from "loaded but null", since both leave thumbnail null; keyed
    // on imageId so a new id starts as not loaded.
    var thumbnailLoaded by remember(imageId) { mutableStateOf(false) }
    // Restarts from null whenever imageId changes; the flag is set only after load returns, so a
    // null result shows "Image unavailable" instead of an endless spinner.
    val thumbnail by produceState<Bitmap?>(null, imageId) {
        value = load(imageId, false)
        thumbnailLoaded = true
    }
    thumbnail?.let { bitmap ->
        Image(
            bitmap = bitmap.asImageBitmap(),
            contentDescription = "Open image attachment",
            modifier = Modifier
                .size(136.dp)
                .clip(RoundedCornerShape(10.dp))
                .clickable { expanded = true }
                .testTag("history-image-$imageId"),
            contentScale = ContentScale.Fit
        )
    } ?: Box(
        modifier = Modifier.size(112.dp),
        contentAlignment = Alignment.Center
    ) {
        // thumbnailLoaded false shows the spinner; true with a null thumbnail shows the message.
        if (thumbnailLoaded) {
            Text(
                "Image unavailable",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall
            )
        } else {
            CircularProgressIndicator(modifier = Modifier.size(25.dp))
        }
    }

    // The dialog and its full-size load exist only while expanded; closing removes them from
    // composition, which cancels a load still in progress.
    if (expanded) {
        // Keyed on imageId and expanded, so reopening the dialog runs a fresh full-size load.
        val full by produceState<Bitmap?>(null, imageId, expanded) {
            if (expanded) {
                value = load(imageId, true)
            }
        }
        AlertDialog(
            onDismissRequest = { expanded = false },
            confirmButton = {
                TextButton(onClick = { expanded = false }) { Text("Close") }
            },
            title = { Text("Image") },
            text = {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(340.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // A null full image, whether still loading or returned as null, keeps the
                    // spinner until the dialog is closed.
                    if (full == null) {
                        CircularProgressIndicator(modifier = Modifier.size(30.dp))
                    } else {
                        Image(
                            bitmap = full!!.asImageBitmap(),
                            contentDescription = "Full conversation image",
                            modifier = Modifier.fillMaxWidth(),
                            contentScale = ContentScale.Fit
                        )
                    }
                }
            }
        )
    }
}
