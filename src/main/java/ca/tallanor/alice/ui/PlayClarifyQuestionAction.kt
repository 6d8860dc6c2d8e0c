/*
 * Packages the view model's playClarifyQuestion call as a no-argument function value.
 */
package ca.tallanor.alice.ui

import ca.tallanor.alice.AliceViewModel

internal class PlayClarifyQuestionAction(private val viewModel: AliceViewModel) : () -> Unit {
    override fun invoke() = viewModel.playClarifyQuestion()
}
