/*
 * Holds one wire message: type, JSON payload and optional ids.
 */
package ca.tallanor.alice.net

import org.json.JSONObject

data class WireEvent(val id: String?, val type: String, val conversation: String?, val turnId: String?, val payload: JSONObject)
