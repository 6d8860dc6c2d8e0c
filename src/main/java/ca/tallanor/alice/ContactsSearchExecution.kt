/*
 * Dispatches a contact request on the parameters' mode, which defaults to lookup: lookup searches
 * contacts by query and limit, sms_choice selects by choice_token, and sms_resolve resolves the
 * query with phone_label. Any other mode returns an invalid execution with reason
 * contact_mode_invalid instead of throwing.
 */
package ca.tallanor.alice

import ca.tallanor.alice.contacts.ContactControl
import ca.tallanor.alice.contacts.ContactExecution
import ca.tallanor.alice.contacts.SmsContactResolver
import org.json.JSONObject

internal class ContactsSearchExecution(
    private val session: AliceSession,
    private val query: String,
    private val limit: Int,
    private val parameters: JSONObject,
) {
    fun run(): ContactExecution =
        when (parameters.optString("mode", "lookup")) {
            "lookup" -> ContactControl.search(session.context, query, limit)
            "sms_choice" -> SmsContactResolver.select(session.context, parameters.optString("choice_token"))
            "sms_resolve" -> SmsContactResolver.resolve(
                session.context,
                query,
                parameters.optString("phone_label"),
            )
            else -> ContactExecution("invalid", JSONObject().put("reason", "contact_mode_invalid"))
        }
}
