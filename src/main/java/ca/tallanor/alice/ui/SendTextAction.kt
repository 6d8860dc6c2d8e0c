/*
 * Hands text to the view model's sendText and returns its Boolean result unchanged.
 */
package ca.tallanor.alice.ui

import ca.tallanor.alice.AliceViewModel

internal class SendTextAction(private val viewModel: AliceViewModel) : (String) -> Boolean {
    override fun invoke(text: String): Boolean = viewModel.sendText(text)
}
