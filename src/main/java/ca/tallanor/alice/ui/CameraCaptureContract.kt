package ca.tallanor.alice.ui

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.activity.result.contract.ActivityResultContracts

/**
 * [ActivityResultContracts.TakePicture] that also puts the output Uri into the intent's clip data
 * and grants the camera app read and write access to it.
 */
class CameraCaptureContract : ActivityResultContracts.TakePicture() {
    override fun createIntent(context: Context, input: Uri): Intent = super.createIntent(context, input).apply {
        // Grant flags reach only data and clip data Uris, not EXTRA_OUTPUT.
        clipData = ClipData.newRawUri("Alice captured photo", input)
        // The camera app needs write access to store the photo.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
    }
}
