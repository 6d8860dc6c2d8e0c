/*
 * Issues and checks short-lived tokens that bind a reply to one SMS row. create signs the row's
 * identifiers, issue time, address and body with HMAC-SHA256. matches reparses the token, requires
 * the identifiers to equal the given row, recomputes the MAC and compares. Both use one 32-byte
 * key kept in private shared preferences.
 */
package ca.tallanor.alice.sms

import android.content.Context
import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

internal object SmsReplyTokenStore {
  private const val FUTURE_SKEW_MS=60_000L
  private const val PREFS="alice_sms_security_v1"
  private const val KEY="reply_hmac_key"
  private const val TTL_MS=10L*60*1000
  private const val VERSION="v1"
  // Token: version:id:thread:date:subscription:issuedAt:base64(truncated HMAC over payload, address and body)
  fun create(context:Context,row:SmsRow):String? {
    val key=key(context)?:return null
    val issued=System.currentTimeMillis()
    val payload="$VERSION:${row.id}:${row.threadId}:${row.dateMs}:${row.subscriptionId}:$issued"
    // Only the first 16 bytes of the HMAC are kept. In unpadded URL-safe Base64 they take 22
    // characters, inside the 16..64 length that parse accepts.
    val mac=payload.macInput(row).hmac(key).copyOf(16)
    return "$payload:${Base64.encodeToString(mac,Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)}"
  }

  // Parses the fields and checks their ranges and the token age; the MAC itself is checked in matches.
  fun parse(token:String):SmsTokenFields? {
    val parts=token.split(':')
    if(parts.size!=7||parts[0]!=VERSION)return null
    val id=parts[1].toLongOrNull()?.takeIf{it>0L}?:return null
    val thread=parts[2].toLongOrNull()?.takeIf{it>=0L}?:return null
    val date=parts[3].toLongOrNull()?.takeIf{it>0L}?:return null
    val subscription=parts[4].toIntOrNull()?:return null
    val issued=parts[5].toLongOrNull()?.takeIf{it>0L}?:return null
    if(parts[6].length !in 16..64)return null
    val age=System.currentTimeMillis()-issued
    // A token is valid for up to ten minutes after issue and may be dated up to one minute ahead.
    // A token issued 600,001 ms ago is rejected.
    if(age>TTL_MS||age< -FUTURE_SKEW_MS)return null
    return SmsTokenFields(id,thread,date,subscription,issued)
  }

  fun matches(context:Context,token:String,row:SmsRow):Boolean {
    val fields=parse(token)?:return false
    // Address and body are not in the token, so they are checked only through the recomputed MAC.
    if(fields.messageId!=row.id||fields.threadId!=row.threadId||fields.dateMs!=row.dateMs||fields.subscriptionId!=row.subscriptionId)return false
    val key=key(context)?:return false
    val payload="$VERSION:${row.id}:${row.threadId}:${row.dateMs}:${row.subscriptionId}:${fields.issuedAtMs}"
    val expected=payload.macInput(row).hmac(key).copyOf(16)
    val supplied=runCatching{Base64.decode(token.substringAfterLast(':'),Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)}.getOrNull()?:return false
    // isEqual does not stop at the first differing byte. A decoded MAC of the wrong length does
    // not match.
    return MessageDigest.isEqual(expected,supplied)
  }

  private fun String.macInput(row:SmsRow)="$this\u001f${row.address}\u001f${row.body}".toByteArray(Charsets.UTF_8)
  private fun ByteArray.hmac(key:ByteArray)=Mac.getInstance("HmacSHA256").run{init(SecretKeySpec(key,"HmacSHA256"));doFinal(this@hmac)}

  private fun key(context:Context):ByteArray? {
    val preferences=context.applicationContext.getSharedPreferences(PREFS,Context.MODE_PRIVATE)
    preferences.getString(KEY,null)?.let {encoded->
      val key=runCatching{Base64.decode(encoded,Base64.NO_WRAP)}.getOrNull()
      // A stored key that fails to decode or is not 32 bytes gives null. It is not replaced with a
      // new key.
      return key?.takeIf{it.size==32}
    }
    val key=ByteArray(32).also{SecureRandom().nextBytes(it)}
    val encoded=Base64.encodeToString(key,Base64.NO_WRAP)
    // A new key is returned only if commit succeeded, so create never signs with a key that was
    // not saved.
    return key.takeIf{preferences.edit().putString(KEY,encoded).commit()}
  }
}
