/*
 * Removes the given observer from the owner's lifecycle on dispose, letting a DisposableEffect
 * return it to detach the observer.
 */
package ca.tallanor.alice.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class AvatarConversationDisposable(val lifecycleOwner: LifecycleOwner, val observer: LifecycleEventObserver) : DisposableEffectResult {
    override fun dispose() = lifecycleOwner.lifecycle.removeObserver(observer)
}
