/*
 * Publishes whether recording is active as an observable StateFlow, so music can be lowered while
 * recording; setRecording replaces the value.
 */
package ca.tallanor.alice.media

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object PhoneMusicDucking {
    private val _recording = MutableStateFlow(false)
    val recording: StateFlow<Boolean> = _recording.asStateFlow()

    fun setRecording(active: Boolean) {
        _recording.value = active
    }
}
