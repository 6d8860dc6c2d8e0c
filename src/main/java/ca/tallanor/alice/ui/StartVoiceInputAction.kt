/*
 * Bundles the view model, the microphone permission launcher, the app state and the mutable
 * permission flag into a no-argument function that runs startVoiceInput with them and returns its
 * Boolean result.
 */
package ca.tallanor.alice.ui

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import ca.tallanor.alice.AliceAppState
import ca.tallanor.alice.AliceViewModel

internal class StartVoiceInputAction(
    private val viewModel: AliceViewModel,
    private val micPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val state: State<AliceAppState>,
    private val hasMicPermission: MutableState<Boolean>,
) : () -> Boolean {
    /**
     * The State holders themselves are passed, not their values, so whatever startVoiceInput reads
     * from them is current when this is invoked.
     */
    override fun invoke(): Boolean = startVoiceInput(viewModel, micPermission, state, hasMicPermission)
}
