package ca.tallanor.alice.ui

import android.Manifest
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import ca.tallanor.alice.AliceAppState
import ca.tallanor.alice.AliceViewModel

/**
 * Without the microphone permission this asks for it and starts nothing; the launcher's result sets
 * [hasMicPermission], and the next press talks. Returns whether a turn started.
 */
internal fun startVoiceInput(
    viewModel: AliceViewModel,
    micPermission: ManagedActivityResultLauncher<String, Boolean>,
    state: State<AliceAppState>,
    hasMicPermission: MutableState<Boolean>,
): Boolean {
    if (!hasMicPermission.value) {
        micPermission.launch(Manifest.permission.RECORD_AUDIO)
        return false
    }
    return state.value.interaction().canTalk && viewModel.requestVoiceInput()
}
