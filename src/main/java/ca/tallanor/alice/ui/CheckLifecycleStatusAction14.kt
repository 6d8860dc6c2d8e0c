package ca.tallanor.alice.ui

import ca.tallanor.alice.AliceViewModel

/**
 * Calls viewModel.checkLifecycleStatus, the same call CheckLifecycleStatusAction makes.
 */
internal class CheckLifecycleStatusAction14(private val viewModel: AliceViewModel) : () -> Unit {
    override fun invoke() = viewModel.checkLifecycleStatus()
}
