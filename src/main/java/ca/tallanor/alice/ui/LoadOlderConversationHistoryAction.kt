/*
 * Lets UI code request older conversation history through a no-argument function backed by the
 * view model.
 */
package ca.tallanor.alice.ui

import ca.tallanor.alice.AliceViewModel

internal class LoadOlderConversationHistoryAction(private val viewModel: AliceViewModel) : () -> Unit {
    override fun invoke() = viewModel.loadOlderConversationHistory()
}
