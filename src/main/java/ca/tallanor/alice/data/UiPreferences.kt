/*
 * Keeps user-interface settings in a private preferences file: voice input and repeat modes, voice
 * output, avatar message auto-hide, and two context-warning thresholds. The constructor migrates
 * legacy voice keys once. Getters fall back to defaults for missing or unknown values and clamp
 * the thresholds, so even out-of-range stored values are read back within range. Setters write
 * asynchronously with apply().
 */
package ca.tallanor.alice.data

import android.content.Context
import ca.tallanor.alice.aep.VoiceRepeatMode

class UiPreferences(context: Context) {
    private val prefs = context.getSharedPreferences("alice_ui_preferences", Context.MODE_PRIVATE)

    init {
        // Carry the legacy voice-reply setting over to the current key and drop
        // the legacy voice-mode key without migrating it.
        if (!prefs.contains(KEY_VOICE_OUTPUT) && prefs.contains(LEGACY_CHAT_VOICE_REPLIES)) {
            prefs.edit()
                .putBoolean(KEY_VOICE_OUTPUT, prefs.getBoolean(LEGACY_CHAT_VOICE_REPLIES, false))
                .remove(LEGACY_CHAT_VOICE_REPLIES)
                .remove(LEGACY_VOICE_MODE)
                .apply()
        } else if (prefs.contains(LEGACY_CHAT_VOICE_REPLIES) || prefs.contains(LEGACY_VOICE_MODE)) {
            prefs.edit()
                .remove(LEGACY_CHAT_VOICE_REPLIES)
                .remove(LEGACY_VOICE_MODE)
                .apply()
        }
    }

    fun voiceInputMode(): VoiceInputMode {
        val stored = prefs.getString(KEY_VOICE_INPUT_MODE, null)
        // An unrecognised stored name falls back to TAP, the same as no stored value.
        return stored?.let { name -> VoiceInputMode.entries.firstOrNull { it.name == name } }
            ?: VoiceInputMode.TAP
    }

    fun setVoiceInputMode(mode: VoiceInputMode) {
        prefs.edit().putString(KEY_VOICE_INPUT_MODE, mode.name).apply()
    }

    /**
     * Handling of a missing or unknown stored name is left to VoiceRepeatMode.fromStored.
     */
    fun voiceRepeatMode(): VoiceRepeatMode =
        VoiceRepeatMode.fromStored(prefs.getString(KEY_VOICE_REPEAT_MODE, null))

    fun setVoiceRepeatMode(mode: VoiceRepeatMode) {
        prefs.edit().putString(KEY_VOICE_REPEAT_MODE, mode.name).apply()
    }

    /**
     * Voice output is on until the user turns it off.
     */
    fun voiceOutputEnabled(): Boolean = prefs.getBoolean(KEY_VOICE_OUTPUT, true)

    fun setVoiceOutputEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_VOICE_OUTPUT, enabled).apply()
    }

    fun avatarMessagesAutoHide(): Boolean =
        prefs.getBoolean(KEY_AVATAR_MESSAGES_AUTO_HIDE, true)

    fun setAvatarMessagesAutoHide(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_AVATAR_MESSAGES_AUTO_HIDE, enabled).apply()
    }

    /**
     * Amber is kept within 10..90, so a stored 95 reads as 90 and a stored 3 as 10.
     */
    fun contextWarningAmberPercent(): Int =
        prefs.getInt(
            KEY_CONTEXT_WARNING_AMBER_PERCENT,
            DEFAULT_CONTEXT_WARNING_AMBER_PERCENT,
        ).coerceIn(
            MIN_CONTEXT_WARNING_PERCENT,
            MAX_CONTEXT_WARNING_AMBER_PERCENT,
        )

    /**
     * Red must sit at least 5 points above amber and at most at 100: with amber 90 the range is
     * 95..100, so a stored 80 reads as 95; with the defaults 50 and 80 it stays 80.
     */
    fun contextWarningRedPercent(): Int {
        val amber = contextWarningAmberPercent()
        return prefs.getInt(
            KEY_CONTEXT_WARNING_RED_PERCENT,
            DEFAULT_CONTEXT_WARNING_RED_PERCENT,
        ).coerceIn(
            (amber + MIN_CONTEXT_WARNING_GAP).coerceAtMost(MAX_CONTEXT_WARNING_PERCENT),
            MAX_CONTEXT_WARNING_PERCENT,
        )
    }

    /**
     * Applies the getters' clamping before storing, and writes both values in one edit so the pair
     * stays consistent; for example (5, 7) stores amber 10 and red 15.
     */
    fun setContextWarningThresholds(amberPercent: Int, redPercent: Int) {
        val amber = amberPercent.coerceIn(
            MIN_CONTEXT_WARNING_PERCENT,
            MAX_CONTEXT_WARNING_AMBER_PERCENT,
        )
        val red = redPercent.coerceIn(
            (amber + MIN_CONTEXT_WARNING_GAP).coerceAtMost(MAX_CONTEXT_WARNING_PERCENT),
            MAX_CONTEXT_WARNING_PERCENT,
        )
        prefs.edit()
            .putInt(KEY_CONTEXT_WARNING_AMBER_PERCENT, amber)
            .putInt(KEY_CONTEXT_WARNING_RED_PERCENT, red)
            .apply()
    }

    private companion object {
        const val KEY_VOICE_INPUT_MODE = "voice_input_mode"
        const val KEY_VOICE_REPEAT_MODE = "voice_repeat_mode"
        const val KEY_VOICE_OUTPUT = "voice_output_enabled"
        const val KEY_AVATAR_MESSAGES_AUTO_HIDE = "avatar_messages_auto_hide"
        const val KEY_CONTEXT_WARNING_AMBER_PERCENT = "context_warning_amber_percent"
        const val KEY_CONTEXT_WARNING_RED_PERCENT = "context_warning_red_percent"
        const val DEFAULT_CONTEXT_WARNING_AMBER_PERCENT = 50
        const val DEFAULT_CONTEXT_WARNING_RED_PERCENT = 80
        const val MIN_CONTEXT_WARNING_PERCENT = 10
        const val MAX_CONTEXT_WARNING_AMBER_PERCENT = 90
        const val MAX_CONTEXT_WARNING_PERCENT = 100
        const val MIN_CONTEXT_WARNING_GAP = 5
        const val LEGACY_CHAT_VOICE_REPLIES = "chat_voice_replies_enabled"
        const val LEGACY_VOICE_MODE = "voice_mode_enabled"
    }
}
