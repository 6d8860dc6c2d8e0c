/*
 * Keeps one device token encrypted with AES-GCM under a key held in the Android keystore, storing
 * the Base64 ciphertext and IV in private shared preferences. saveToken encrypts with a new cipher
 * whose IV the provider chooses, and loadToken rebuilds a cipher from the saved IV. Both obtain
 * the key through getOrCreateKey, which creates it on first use. A blank token clears the stored
 * pair instead of being encrypted.
 */
package ca.tallanor.alice.data

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64

import java.security.KeyStore

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class CredentialStore(context: Context) {
    private val preferences: SharedPreferences =
        context.getSharedPreferences("alice_credentials", Context.MODE_PRIVATE)
    private val keyAlias = "alice_aep_device_token"

    fun saveToken(token: String) {
        // A blank token is treated as a request to forget the credential, so no empty ciphertext
        // is ever written.
        if (token.isBlank()) {
            clearToken()
            return
        }

        val cipher = Cipher.getInstance(TRANSFORMATION)
        // No IV is passed here, so the keystore cipher generates one; it is read back from
        // cipher.iv and must be saved beside the ciphertext or decryption is impossible.
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey())
        val encrypted = cipher.doFinal(token.toByteArray(Charsets.UTF_8))
        val saved = preferences.edit()
            .putString(PREF_CIPHERTEXT, Base64.encodeToString(encrypted, Base64.NO_WRAP))
            .putString(PREF_IV, Base64.encodeToString(cipher.iv, Base64.NO_WRAP))
            .commit()
        // commit reports success synchronously, so a failed write surfaces as an exception instead
        // of silently dropping the token.
        if (!saved) {
            throw IllegalStateException("Could not persist Alice device credential")
        }
    }

    fun loadToken(): String? {
        return try {
            // Both values are written in one commit, so either one missing means no token was
            // saved.
            val encrypted = preferences.getString(PREF_CIPHERTEXT, null) ?: return null
            val encodedIv = preferences.getString(PREF_IV, null) ?: return null
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(
                Cipher.DECRYPT_MODE,
                getOrCreateKey(),
                GCMParameterSpec(128, Base64.decode(encodedIv, Base64.NO_WRAP)),
            )
            cipher.doFinal(Base64.decode(encrypted, Base64.NO_WRAP)).toString(Charsets.UTF_8)
        } catch (_: Exception) {
            null
        }
    }

    fun clearToken() {
        if (!preferences.edit().remove(PREF_CIPHERTEXT).remove(PREF_IV).commit()) {
            throw IllegalStateException("Could not remove Alice device credential")
        }
    }

    private fun getOrCreateKey(): SecretKey {
        // load(null) initialises the Android keystore before it can be queried; an existing key
        // under the alias is reused so earlier ciphertext stays readable.
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (keyStore.getKey(keyAlias, null) as? SecretKey)?.let { return it }

        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        // The key is limited to GCM without padding, matching TRANSFORMATION; a different mode in
        // the cipher would fail at init.
        generator.init(
            KeyGenParameterSpec.Builder(
                keyAlias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build()
        )
        return generator.generateKey()
    }

    private companion object {
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val PREF_CIPHERTEXT = "ciphertext"
        const val PREF_IV = "iv"
    }
}
