package ca.tallanor.alice.ui

import ca.tallanor.alice.AliceAppState
import ca.tallanor.alice.aep.InteractionModel
import ca.tallanor.alice.aep.InteractionPolicy

/** App state plus transient UI signals → current [InteractionModel]. */
internal fun AliceAppState.interaction(): InteractionModel {
    // Only whether a clarify is pending reaches the policy.
    var model = InteractionPolicy.derive(
        session = session,
        paired = tokenPresent,
        pendingClarification = pendingClarify != null,
        resetInFlight = conversationResetInFlight,
    )
    // A lifecycle-blocked model keeps the policy's flags during playback.
    if (voiceRepeat.localPlayback && !model.lifecycleBlocked) {
        // Local reply playback shows and enables Stop; everything else is kept.
        model = model.copy(showStop = true, canStop = true)
    }
    // Applies even when lifecycle is blocked; it changes none of the fields playback sets, so the
    // order of the two overrides does not matter.
    if (thinking.pending) {
        // A pending thinking update clears canTalk and canStartNew and shows its own label.
        model = model.copy(canTalk = false, canStartNew = false, status = "Updating thinking…")
    }
    return model
}
