/*
 * Pairs a status string with a JSON result object.
 */
package ca.tallanor.alice.sms

import org.json.JSONObject

data class SmsExecution(val status:String,val result:JSONObject)
