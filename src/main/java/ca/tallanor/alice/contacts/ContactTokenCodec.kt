/*
 * Builds tokens of the form purpose:contactId:dataId:issuedAtMs:tag, where the tag is a truncated
 * HMAC over that payload plus the number, normalized number and display name. matches rebuilds the
 * tag from the caller's identity and the token's timestamp, so a changed number or name fails.
 */
package ca.tallanor.alice.contacts

import java.security.MessageDigest
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** Pure HMAC token protocol; callers own access to the install secret. */
object ContactTokenCodec {
    /**
     * parse rejects tokens older than ten minutes, or more than one minute in the future.
     */
    private const val TTL_MS = 10 * 60 * 1000L
    private const val FUTURE_SKEW_MS = 60 * 1000L

    fun create(
        key: ByteArray,
        identity: ContactTokenIdentity,
        purpose: ContactTokenPurpose,
        nowMs: Long = System.currentTimeMillis(),
    ): String? {
        if (
            key.size != 32 ||
            identity.contactId <= 0L ||
            identity.dataId <= 0L ||
            identity.number.isBlank() ||
            nowMs <= 0
        ) return null
        val payload =
            "${purpose.wire}:${identity.contactId}:${identity.dataId}:$nowMs"
        val tag = mac(key, canonical(payload, identity))
        // A 16-byte tag encodes to 22 characters without padding, inside parse's 16..64 range.
        return "$payload:${Base64.getUrlEncoder().withoutPadding().encodeToString(tag)}"
    }

    fun parse(
        token: String,
        purpose: ContactTokenPurpose,
        nowMs: Long = System.currentTimeMillis(),
    ): ContactRecipientTokenFields? {
        if (token.length > 256) return null
        val parts = token.split(':')
        if (parts.size != 5 || parts[0] != purpose.wire) return null
        val contactId = parts[1].toLongOrNull()?.takeIf { it > 0L } ?: return null
        val dataId = parts[2].toLongOrNull()?.takeIf { it > 0L } ?: return null
        val issuedAtMs = parts[3].toLongOrNull()?.takeIf { it > 0L } ?: return null
        if (parts[4].length !in 16..64) return null
        // With nowMs 1,000,000, issuedAtMs must lie in 400,000..1,060,000.
        if (issuedAtMs < nowMs - TTL_MS || issuedAtMs > nowMs + FUTURE_SKEW_MS) return null
        return ContactRecipientTokenFields(contactId, dataId, issuedAtMs)
    }

    fun matches(
        key: ByteArray,
        token: String,
        identity: ContactTokenIdentity,
        purpose: ContactTokenPurpose,
        nowMs: Long = System.currentTimeMillis(),
    ): Boolean {
        if (key.size != 32 || identity.number.isBlank()) return false
        val fields = parse(token, purpose, nowMs) ?: return false
        // The token's ids must equal the row's; the remaining fields are checked only through the
        // tag.
        if (fields.contactId != identity.contactId || fields.dataId != identity.dataId) return false

        val payload =
            "${purpose.wire}:${identity.contactId}:${identity.dataId}:${fields.issuedAtMs}"
        val expected = mac(key, canonical(payload, identity))
        val supplied =
            runCatching { Base64.getUrlDecoder().decode(token.substringAfterLast(':')) }
                .getOrNull() ?: return false
        // isEqual returns false for a decoded tag of any length other than 16.
        return MessageDigest.isEqual(expected, supplied)
    }

    /**
     * The separator keeps field boundaries fixed, e.g. number "12" with name "3" differs from "1"
     * with "23".
     */
    private fun canonical(payload: String, identity: ContactTokenIdentity): ByteArray =
        (
            payload +
                "\u001F" +
                identity.number +
                "\u001F" +
                identity.normalizedNumber +
                "\u001F" +
                identity.displayName
        ).toByteArray(Charsets.UTF_8)

    /**
     * Only the first 16 of the 32 HMAC-SHA256 bytes are kept.
     */
    private fun mac(key: ByteArray, bytes: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }
            .doFinal(bytes).copyOf(16)
}
