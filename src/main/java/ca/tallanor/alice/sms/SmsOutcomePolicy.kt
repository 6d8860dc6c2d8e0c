/*
 * Sorts per-part send result codes into ok, failed or indeterminate, taking the first matching
 * case.
 */
package ca.tallanor.alice.sms

import android.app.Activity

object SmsOutcomePolicy {
  fun classify(partCount:Int,codes:List<Int>,timedOut:Boolean,uncertaintyReason:String?=null):SmsOutcome = when {
    uncertaintyReason!=null->SmsOutcome("indeterminate",false,uncertaintyReason)
    timedOut->SmsOutcome("indeterminate",false,"sms_send_confirmation_timeout")
    partCount<1||codes.size!=partCount->SmsOutcome("indeterminate",false,"sms_send_confirmation_incomplete")
    codes.all{it==Activity.RESULT_OK}->SmsOutcome("ok",true,outcome="sms_sent_to_network")
    // Here at least one code is not RESULT_OK. For two parts with codes [OK, error] the result is
    // indeterminate, while a single part that fails counts as failed.
    partCount>1->SmsOutcome("indeterminate",false,"multipart_sms_not_fully_confirmed")
    else->SmsOutcome("failed",false,"sms_send_failed")
  }
}
