/*
 * Adapts ClarificationDraft's list form to Compose's Saver so a draft can be kept in saveable
 * state.
 */
package ca.tallanor.alice.ui

import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver

val ClarificationDraftSaver: Saver<ClarificationDraft, Any> = listSaver(
    save = { it.save() },
    restore = { ClarificationDraft.restore(it) }
)
