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
        // Local reply playback raises the second and third flags; everything else is kept.
        model = InteractionModel(
            model.component1(),
            true,
            true,
            model.component4(),
            model.component5(),
            model.component6(),
            model.component7(),
            model.component8(),
            model.component9(),
        )
    }
    // Applies even when lifecycle is blocked; it changes none of the fields playback sets, so the
    // order of the two overrides does not matter.
    if (thinking.pending) {
        // A pending thinking update clears the first and fourth flags and shows its own label.
        model = InteractionModel(
            false,
            model.component2(),
            model.component3(),
            false,
            model.component5(),
            model.component6(),
            model.component7(),
            model.component8(),
            "Updating thinking…",
        )
    }
    return model
}
