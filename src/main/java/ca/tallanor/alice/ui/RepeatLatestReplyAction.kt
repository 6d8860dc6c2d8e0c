/*
 * Forwards a message id and a VoiceRepeatMode to the view model's repeatLatestReply, packaged as a
 * two-argument function value for UI callbacks.
 */
package ca.tallanor.alice.ui

import ca.tallanor.alice.AliceViewModel
import ca.tallanor.alice.aep.VoiceRepeatMode

internal class RepeatLatestReplyAction(private val viewModel: AliceViewModel) : (String, VoiceRepeatMode) -> Unit {
    override fun invoke(messageId: String, mode: VoiceRepeatMode) = viewModel.repeatLatestReply(messageId, mode)
}
