/*
 * Signs and checks recipient tokens for phone rows with a per-install 32-byte key kept in private
 * preferences. Each call maps the row to a ContactTokenIdentity and the choice flag to a purpose,
 * then delegates to ContactTokenCodec.
 */
package ca.tallanor.alice.contacts

import android.content.Context
import android.util.Base64
import java.security.SecureRandom

/**
 * Stable per-install issuer and one verifier for disposable send and choice tokens.
 */
object ContactRecipientTokenStore {
    private const val PREFS = "alice_contact_security_v1"
    private const val KEY = "sms_recipient_hmac_key"

    fun create(context: Context, row: ContactPhoneRow, choice: Boolean = false): String? {
        val key = key(context) ?: return null
        return ContactTokenCodec.create(key, identity(row), purpose(choice))
    }

    /**
     * This needs no key, so it checks only shape and age, never the tag.
     */
    fun parse(token: String, choice: Boolean = false): ContactRecipientTokenFields? =
        ContactTokenCodec.parse(token, purpose(choice))

    fun matches(
        context: Context,
        token: String,
        row: ContactPhoneRow,
        choice: Boolean = false,
    ): Boolean {
        val key = key(context) ?: return false
        return ContactTokenCodec.matches(key, token, identity(row), purpose(choice))
    }

    private fun identity(row: ContactPhoneRow) =
        ContactTokenIdentity(row.contactId, row.dataId, row.number, row.normalizedNumber, row.displayName)

    private fun purpose(choice: Boolean) =
        if (choice) ContactTokenPurpose.CHOICE else ContactTokenPurpose.SEND

    @Synchronized
    private fun key(context: Context): ByteArray? {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val stored = prefs.getString(KEY, null)
        if (stored != null) {
            val decoded = runCatching { Base64.decode(stored, Base64.NO_WRAP) }.getOrNull()
            // A stored value that fails to decode or is not 32 bytes yields null and is not
            // replaced.
            return decoded?.takeIf { it.size == 32 }
        }

        val fresh = ByteArray(32).also(SecureRandom()::nextBytes)
        val encoded = Base64.encodeToString(fresh, Base64.NO_WRAP)
        // Returns the key only if the write committed, so an unsaved key never signs tokens.
        return fresh.takeIf { prefs.edit().putString(KEY, encoded).commit() }
    }
}
