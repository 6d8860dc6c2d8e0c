package ca.tallanor.alice.ui

import ca.tallanor.alice.AliceViewModel

/**
 * Calls viewModel.cancelVoiceInput, the same call CancelVoiceInputAction9 makes.
 */
internal class CancelVoiceInputAction14(private val viewModel: AliceViewModel) : () -> Unit {
    override fun invoke() = viewModel.cancelVoiceInput()
}
