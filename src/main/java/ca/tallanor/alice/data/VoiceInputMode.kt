/*
 * Voice input styles, stored by enum name in UiPreferences, with TAP as the default.
 */
package ca.tallanor.alice.data

enum class VoiceInputMode {
    TAP,

    HOLD,
}
