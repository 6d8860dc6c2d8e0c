package ca.tallanor.alice.notifications

import org.json.JSONObject

/**
 * Holds a notification reply's status string together with its JSON result (reason or outcome).
 */
data class ReplyExecution(
    val status: String,
    val result: JSONObject,
)
