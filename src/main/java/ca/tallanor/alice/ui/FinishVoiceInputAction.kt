/*
 * Lets callers finish voice input through a no-argument function that delegates to the view model.
 */
package ca.tallanor.alice.ui

import ca.tallanor.alice.AliceViewModel

internal class FinishVoiceInputAction(private val viewModel: AliceViewModel) : () -> Unit {
    override fun invoke() = viewModel.finishVoiceInput()
}
