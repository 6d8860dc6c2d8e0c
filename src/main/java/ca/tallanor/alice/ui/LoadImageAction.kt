/*
 * Adapts image loading to a suspending two-argument function that passes the image id and full
 * flag to the view model and returns its bitmap, or null.
 */
package ca.tallanor.alice.ui

import android.graphics.Bitmap

import ca.tallanor.alice.AliceViewModel

internal class LoadImageAction(private val viewModel: AliceViewModel) : suspend (String, Boolean) -> Bitmap? {
    override suspend fun invoke(imageId: String, full: Boolean): Bitmap? =
        viewModel.loadImage(imageId, full)
}
