/*
 * Three values naming the primary views: avatar, chat and music.
 */
package ca.tallanor.alice.ui

enum class PrimaryView {
    AVATAR,
    CHAT,
    MUSIC,
}
