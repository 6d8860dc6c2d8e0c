package ca.tallanor.alice.ui

import ca.tallanor.alice.AliceViewModel

/**
 * Calls viewModel.retryImageUpload, the same call RetryImageUploadAction5 makes.
 */
internal class RetryImageUploadAction14(private val viewModel: AliceViewModel) : () -> Unit {
    override fun invoke() = viewModel.retryImageUpload()
}
