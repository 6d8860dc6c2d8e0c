/*
 * Packages the view model's stopCurrentTask call as a no-argument function value.
 */
package ca.tallanor.alice.ui

import ca.tallanor.alice.AliceViewModel

internal class StopCurrentTaskAction(private val viewModel: AliceViewModel) : () -> Unit {
    override fun invoke() = viewModel.stopCurrentTask()
}
