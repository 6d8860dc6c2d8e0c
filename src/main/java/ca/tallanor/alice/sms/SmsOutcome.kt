/*
 * Holds a send status, confirmed flag, optional reason and outcome.
 */
package ca.tallanor.alice.sms

data class SmsOutcome(val status:String,val confirmed:Boolean,val reason:String?=null,val outcome:String?=null)
