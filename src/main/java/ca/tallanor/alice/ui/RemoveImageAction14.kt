package ca.tallanor.alice.ui

import ca.tallanor.alice.AliceViewModel

/**
 * Calls viewModel.removeImage, the same call RemoveImageAction4 makes.
 */
internal class RemoveImageAction14(private val viewModel: AliceViewModel) : () -> Unit {
    override fun invoke() = viewModel.removeImage()
}
