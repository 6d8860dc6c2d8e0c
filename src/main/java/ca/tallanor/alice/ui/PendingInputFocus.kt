/*
 * Requests focus only when the target is interactive; otherwise it does nothing.
 */
package ca.tallanor.alice.ui

import androidx.compose.ui.focus.FocusRequester

internal fun requestFocusIfInteractive(
    interactive: Boolean,
    focusRequester: FocusRequester,
) {
    if (interactive) {
        focusRequester.requestFocus()
    }
}
