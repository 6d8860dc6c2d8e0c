/*
 * Exposes the app's session, notification bridge, UI preferences and visual pack manager to the UI
 * through one lifecycle-aware object. Almost every call passes straight through to one of these
 * four objects. The view model keeps no state of its own. Where it does more, it reads the stored
 * voice-output preference at call time and uses it to pick the "voice" or "text" reply modality.
 * It also cancels an in-progress recording when the UI hides or the model is cleared, and it runs
 * visual pack import and delete in its own coroutine scope.
 */
package ca.tallanor.alice

import android.graphics.Bitmap
import android.net.Uri

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import ca.tallanor.alice.aep.AliceActivity
import ca.tallanor.alice.aep.AudioInputState
import ca.tallanor.alice.aep.VoiceRepeatMode
import ca.tallanor.alice.data.AliceProfile
import ca.tallanor.alice.data.HomeLocationSettings
import ca.tallanor.alice.data.UiPreferences
import ca.tallanor.alice.data.VoiceInputMode
import ca.tallanor.alice.net.ImageDraft
import ca.tallanor.alice.notifications.NotificationBridge
import ca.tallanor.alice.notifications.NotificationBridgeStatus
import ca.tallanor.alice.visual.VisualLightingMode
import ca.tallanor.alice.visual.VisualPackCatalogState
import ca.tallanor.alice.visual.VisualPackManager
import ca.tallanor.alice.visual.VisualResolvedFrame
import ca.tallanor.alice.visual.VisualSelectionMode

import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Dependencies are passed in rather than created, so the factory below can hand in the single
 * instances built by AppContainer.
 */
class AliceViewModel(
    private val session: AliceSession,
    private val notificationBridge: NotificationBridge,
    private val uiPreferences: UiPreferences,
    private val visualPackManager: VisualPackManager,
) : ViewModel() {
    /**
     * These four flows are the collaborators' own StateFlow properties, re-exposed as they are, so
     * the UI observes the session and managers directly.
     */
    val state: StateFlow<AliceAppState> = session.state
    val visualState: StateFlow<VisualPackCatalogState> = visualPackManager.state
    val imageDraft: StateFlow<ImageDraft?> = session.imageDraft
    val notificationUploads: StateFlow<Int> = notificationBridge.uploads

    fun attachImage(uri: Uri) = session.attachImage(uri)

    fun removeImage() = session.removeImage()

    fun retryImageUpload() = session.retryImageUpload()

    suspend fun loadImage(
        imageId: String?,
        full: Boolean = false,
    ): Bitmap? = session.loadConversationImage(imageId, full)

    fun noteUiVisible(
        visible: Boolean,
        cancelVoiceInputWhenHidden: Boolean = true,
    ) {
        session.noteUiVisible(visible)
        // The session is told about visibility first. A recording is then cancelled only if the UI
        // was hidden, the caller allows it, and the current audio input state is RECORDING.
        if (!visible && cancelVoiceInputWhenHidden && state.value.session.audioInput == AudioInputState.RECORDING) {
            session.cancelTalk()
        }
    }

    fun noteExchangeVisible(visible: Boolean) = session.noteExchangeVisible(visible)

    fun noteConversationVisible(visible: Boolean) = session.noteConversationVisible(visible)

    fun loadOlderConversationHistory() = session.requestConversationHistory(append = false)

    fun reconnect() = session.reconnectNow()

    /**
     * Modality follows the preference at send time: with voice output on, the text goes out as
     * "voice", otherwise as "text".
     */
    fun sendText(text: String): Boolean = session.sendText(text, modality = if (voiceOutputEnabled()) "voice" else "text")

    fun playClarifyQuestion() = session.playClarifyQuestion()

    /**
     * The session's parameter order differs here, so clarifyId is passed by name.
     */
    fun respondClarify(
        clarifyId: String,
        response: String,
    ): Boolean = session.respondClarify(response, replyModality = if (voiceOutputEnabled()) "voice" else "text", clarifyId = clarifyId)

    fun respondClarifyChoices(
        clarifyId: String,
        choices: List<String>,
    ): Boolean = session.respondClarifyChoices(clarifyId, choices, replyModality = if (voiceOutputEnabled()) "voice" else "text")

    /**
     * A typed clarification answer reuses the ordinary send path, tagged with clarifyId so the
     * session can tie it to the pending question.
     */
    fun sendClarificationText(
        clarifyId: String,
        text: String,
    ): Boolean = session.sendText(text, modality = if (voiceOutputEnabled()) "voice" else "text", clarifyId = clarifyId)

    fun toggleThinking() = session.toggleThinking()

    fun newConversation() = session.newConversation()

    fun saveProfile(profile: AliceProfile): Boolean = session.saveProfile(profile)

    fun refreshLocationSettings() = session.requestLocationSettings()

    fun onLocationPermissionResult() = session.onLocationPermissionResult()

    fun saveLocationSettings(
        homeWifiSsid: String,
        home: HomeLocationSettings,
        makePrimary: Boolean,
    ) = session.saveLocationSettings(homeWifiSsid, home, makePrimary)

    fun captureHomeCoordinates() = session.captureHomeCoordinates()

    fun currentTimezoneId(): String = session.currentTimezoneId()

    fun pairWithCode(
        serverUrl: String,
        code: String,
    ) = session.pairWithCode(serverUrl, code)

    fun pairWithUri(uri: String) = session.pairWithUri(uri)

    fun clearPairing() = session.clearPairing()

    fun notificationBridgeStatus(): NotificationBridgeStatus = notificationBridge.status()

    fun resolveVisualFrame(
        expression: String?,
        presentationRevision: Long,
        activity: AliceActivity,
    ): VisualResolvedFrame = visualPackManager.resolveFrame(expression, presentationRevision, activity)

    fun refreshVisualsForTime() = visualPackManager.refreshForTime()

    fun setVisualSelectionMode(mode: VisualSelectionMode) = visualPackManager.setSelectionMode(mode)

    fun setManualVisualPack(packId: String?) = visualPackManager.setManualPack(packId)

    fun setVisualLightingMode(mode: VisualLightingMode) = visualPackManager.setLightingMode(mode)

    fun setFixedVisualLightingTimes(
        dayStartMinutes: Int,
        nightStartMinutes: Int,
    ) = visualPackManager.setFixedLightingTimes(dayStartMinutes, nightStartMinutes)

    fun setVisualDayRollover(minutes: Int) = visualPackManager.setVisualDayRollover(minutes)

    fun setIdleVideosEnabled(enabled: Boolean) = visualPackManager.setIdleVideosEnabled(enabled)

    fun setIdleVideoTiming(
        startDelaySeconds: Int,
        gapMinSeconds: Int,
        gapMaxSeconds: Int,
    ) = visualPackManager.setIdleVideoTiming(startDelaySeconds, gapMinSeconds, gapMaxSeconds)

    fun setVisualPackEnabled(
        packId: String,
        enabled: Boolean,
    ) = visualPackManager.setPackEnabled(packId, enabled)

    fun clearVisualStatusMessage() = visualPackManager.clearStatusMessage()

    /**
     * Runs in viewModelScope, so the import is cancelled if the view model is cleared. The
     * trailing let {} drops the Job so the function returns Unit.
     */
    fun importVisualPack(uri: Uri) = viewModelScope.launch { visualPackManager.importPack(uri) }.let {}

    /**
     * Same pattern as import: a scoped coroutine whose Job is discarded.
     */
    fun deleteVisualPack(packId: String) = viewModelScope.launch { visualPackManager.deletePack(packId) }.let {}

    fun scheduleNotificationUpload() = notificationBridge.scheduleUploadIfPending()

    fun enqueueNotificationBridgeTest() = notificationBridge.enqueueTestNotification()

    fun voiceInputMode(): VoiceInputMode = uiPreferences.voiceInputMode()

    fun setVoiceInputMode(mode: VoiceInputMode) = uiPreferences.setVoiceInputMode(mode)

    fun voiceRepeatMode(): VoiceRepeatMode = uiPreferences.voiceRepeatMode()

    fun setVoiceRepeatMode(mode: VoiceRepeatMode) = uiPreferences.setVoiceRepeatMode(mode)

    fun repeatLatestReply(
        messageId: String,
        mode: VoiceRepeatMode,
    ) {
        // A repeat request is ignored unless its mode equals the stored repeat preference. The
        // current voice-output flag is passed along with it.
        if (mode == voiceRepeatMode()) session.repeatLatestReply(messageId, mode, voiceOutputEnabled())
    }

    fun voiceOutputEnabled(): Boolean = uiPreferences.voiceOutputEnabled()

    /**
     * The preference is saved first so later reads of voiceOutputEnabled agree. Then the session's
     * active reply modality is switched. Turning voice off also cancels any output already under
     * way.
     */
    fun setVoiceOutputEnabled(enabled: Boolean) {
        uiPreferences.setVoiceOutputEnabled(enabled)
        session.setActiveReplyModality(if (enabled) "voice" else "text")
        if (!enabled) session.cancelOutput()
    }

    fun avatarMessagesAutoHide(): Boolean = uiPreferences.avatarMessagesAutoHide()

    fun setAvatarMessagesAutoHide(enabled: Boolean) = uiPreferences.setAvatarMessagesAutoHide(enabled)

    fun contextWarningAmberPercent(): Int = uiPreferences.contextWarningAmberPercent()

    fun contextWarningRedPercent(): Int = uiPreferences.contextWarningRedPercent()

    fun setContextWarningThresholds(
        amberPercent: Int,
        redPercent: Int,
    ) = uiPreferences.setContextWarningThresholds(amberPercent, redPercent)

    /**
     * Returns the session's beginTalk result unchanged. The reply modality is set only when
     * talking actually began, so a refused start leaves the active modality as it was.
     */
    fun requestVoiceInput(): Boolean =
        session.beginTalk().also {
            if (it) session.setActiveReplyModality(if (voiceOutputEnabled()) "voice" else "text")
        }

    fun finishVoiceInput() = session.endTalk()

    fun cancelVoiceInput() = session.cancelTalk()

    fun stopCurrentTask() = session.cancelTurn()

    fun checkLifecycleStatus() = session.checkLifecycleStatus()

    /**
     * A recording still running when the view model goes away is cancelled before the base cleanup
     * runs.
     */
    override fun onCleared() {
        if (state.value.session.audioInput == AudioInputState.RECORDING) session.cancelTalk()
        super.onCleared()
    }

    companion object {
        /**
         * Each create call builds a new AliceViewModel from the four given instances and casts it
         * to the requested type without a check.
         */
        fun factory(
            session: AliceSession,
            notificationBridge: NotificationBridge,
            uiPreferences: UiPreferences,
            visualPackManager: VisualPackManager,
        ): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                AliceViewModel(session, notificationBridge, uiPreferences, visualPackManager) as T
        }
    }
}
