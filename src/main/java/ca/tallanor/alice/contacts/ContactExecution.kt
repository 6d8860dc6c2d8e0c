/*
 * Pairs a status such as ok, invalid or failed with its JSON result.
 */
package ca.tallanor.alice.contacts

import org.json.JSONObject

data class ContactExecution(
    val status: String,
    val result: JSONObject,
)
