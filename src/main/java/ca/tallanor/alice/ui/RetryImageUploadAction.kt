/*
 * Packages the view model's retryImageUpload call as a no-argument function value.
 */
package ca.tallanor.alice.ui

import ca.tallanor.alice.AliceViewModel

internal class RetryImageUploadAction(private val viewModel: AliceViewModel) : () -> Unit {
    override fun invoke() = viewModel.retryImageUpload()
}
