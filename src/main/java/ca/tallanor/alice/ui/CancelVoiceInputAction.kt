package ca.tallanor.alice.ui

import ca.tallanor.alice.AliceViewModel

/**
 * Forwards to viewModel.cancelVoiceInput and keeps no state of its own.
 */
internal class CancelVoiceInputAction(private val viewModel: AliceViewModel) : () -> Unit {
    override fun invoke() = viewModel.cancelVoiceInput()
}
