package ca.tallanor.alice

import ca.tallanor.alice.aep.VoiceRepeatAction
import ca.tallanor.alice.aep.VoiceRepeatMode
import ca.tallanor.alice.aep.VoiceRepeatPolicy

// App-state predicates only; policy lives in VoiceRepeatPolicy.
internal fun AliceAppState.voiceRepeatAction(
    mode: VoiceRepeatMode,
    voiceEnabled: Boolean,
): VoiceRepeatAction =
    VoiceRepeatPolicy.action(
        mode = mode,
        repeat = voiceRepeat,
        latestMessageId = lastFinalMessageId,
        session = session,
        voiceEnabled = voiceEnabled,
        hasLatestText = lastAliceText.isNotBlank(),
        pendingClarification = pendingClarify != null,
        resetting = conversationResetInFlight,
    )
