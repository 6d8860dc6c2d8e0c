/*
 * Turns the view model's lifecycle status check into a no-argument function value.
 */
package ca.tallanor.alice.ui

import ca.tallanor.alice.AliceViewModel

internal class CheckLifecycleStatusAction(private val viewModel: AliceViewModel) : () -> Unit {
    override fun invoke() = viewModel.checkLifecycleStatus()
}
