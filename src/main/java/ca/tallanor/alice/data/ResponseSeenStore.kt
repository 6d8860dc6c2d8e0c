/*
 * Keeps only the most recently seen message ID in private preferences, so marking a new ID
 * replaces the old one and isSeen is true only for that last ID.
 */
package ca.tallanor.alice.data

import android.content.Context
import android.content.SharedPreferences

class ResponseSeenStore(context: Context) {
    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun isSeen(messageId: String?): Boolean =
        !messageId.isNullOrBlank() && prefs.getString(KEY_LAST_SEEN_MESSAGE_ID, null) == messageId

    fun markSeen(messageId: String?) {
        if (messageId.isNullOrBlank()) return
        // apply writes asynchronously; null or blank IDs are skipped here and never count as seen.
        prefs.edit().putString(KEY_LAST_SEEN_MESSAGE_ID, messageId).apply()
    }

    fun clear() {
        prefs.edit().remove(KEY_LAST_SEEN_MESSAGE_ID).apply()
    }

    companion object {
        private const val PREFS = "alice_response_visibility"
        private const val KEY_LAST_SEEN_MESSAGE_ID = "last_seen_message_id"
    }
}
