/*
 * Works out whether SMS reading, sending and replying are possible from four flags. It also names
 * the first unmet requirement for each. Each reason function checks the flags in the same order as
 * its availability getter, so a reason is null exactly when that capability is available. Replying
 * needs all four flags.
 */
package ca.tallanor.alice.sms

import org.json.JSONObject

data class SmsAccessStatus(val assistantRoleHeld:Boolean, val telephonyMessaging:Boolean, val readPermission:Boolean, val sendPermission:Boolean) {
  val canRead get() = assistantRoleHeld&&telephonyMessaging&&readPermission
  val canSend get() = assistantRoleHeld&&telephonyMessaging&&sendPermission
  val canReply get() = canRead&&sendPermission
  /**
   * Android's JSONObject.put removes the key when given null, so a capability that is available
   * has no reason field in the JSON.
   */
  fun toJson() = JSONObject().put("assistant_role_held",assistantRoleHeld).put("telephony_messaging",telephonyMessaging).put("read_permission",readPermission).put("send_permission",sendPermission).put("read_available",canRead).put("send_available",canSend).put("reply_available",canReply).put("read_reason",readReason()).put("send_reason",sendReason()).put("reply_reason",replyReason())
  fun readReason() = when {
    !assistantRoleHeld -> "assistant_role_required"
    !telephonyMessaging -> "telephony_messaging_unavailable"
    !readPermission -> "read_sms_permission_required"
    else -> null
  }
  fun sendReason() = when {
    !assistantRoleHeld -> "assistant_role_required"
    !telephonyMessaging -> "telephony_messaging_unavailable"
    !sendPermission -> "send_sms_permission_required"
    else -> null
  }
  fun replyReason() = when {
    !assistantRoleHeld -> "assistant_role_required"
    !telephonyMessaging -> "telephony_messaging_unavailable"
    !readPermission -> "read_sms_permission_required"
    // Reading is checked before sending here: with the role and telephony present but neither
    // permission, the reply reason is read_sms_permission_required.
    !sendPermission -> "send_sms_permission_required"
    else -> null
  }
}
