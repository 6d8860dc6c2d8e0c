/*
 * Packages the view model's removeImage call as a no-argument function value.
 */
package ca.tallanor.alice.ui

import ca.tallanor.alice.AliceViewModel

internal class RemoveImageAction(private val viewModel: AliceViewModel) : () -> Unit {
    override fun invoke() = viewModel.removeImage()
}
