package ca.tallanor.alice.ui

import ca.tallanor.alice.AliceViewModel

/**
 * Calls viewModel.stopCurrentTask, the same call StopCurrentTaskAction makes.
 */
internal class StopCurrentTaskAction14(private val viewModel: AliceViewModel) : () -> Unit {
    override fun invoke() = viewModel.stopCurrentTask()
}
