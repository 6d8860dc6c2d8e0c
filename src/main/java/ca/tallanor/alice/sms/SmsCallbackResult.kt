/*
 * Carries the send callback's result codes, timeout flag and optional uncertainty reason.
 */
package ca.tallanor.alice.sms

internal data class SmsCallbackResult(val timedOut:Boolean,val resultCodes:List<Int>,val uncertaintyReason:String?=null)
